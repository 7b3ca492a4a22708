package sova.x.api.audio;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import org.json.JSONObject;

import java.util.List;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;

/**
 * audio.setBroadcast: shows the track in the status of the given pages (the user's id, a community's
 * negative id); without a track the status stops showing music. The result is how many pages took it.
 */
public final class AudioSetBroadcast extends ApiRequest2<Integer> {

    public AudioSetBroadcast(@Nullable MusicTrack track, List<Integer> targetIds) {
        super("audio.setBroadcast");
        if (track != null) {
            param("audio", track.ownerId + "_" + track.id);
        }
        param("target_ids", TextUtils.join(",", targetIds));
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        return response.getJSONArray("response").length();
    }
}
