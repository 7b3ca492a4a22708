/*
 * Joins the given ids with commas into a single "audios" parameter. The answer's array is parsed
 * into tracks, one per item, in the answer's order.
 */
package sova.x.api.audio;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;

/**
 * audio.getById: tracks by their full ids ("ownerId_id" or "ownerId_id_accessKey"), in the order given.
 */
public final class AudioGetById extends ApiRequest2<ArrayList<MusicTrack>> {

    public AudioGetById(List<String> audioIds) {
        super("audio.getById");
        param("audios", TextUtils.join(",", audioIds));
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        // getJSONArray throws when "response" is not an array, so the request fails instead of
        // returning an empty list.
        final JSONArray items = response.getJSONArray("response");
        final ArrayList<MusicTrack> tracks = new ArrayList<>(items.length());
        for (int i = 0; i < items.length(); i++) {
            tracks.add(new MusicTrack(items.getJSONObject(i)));
        }
        return tracks;
    }
}
