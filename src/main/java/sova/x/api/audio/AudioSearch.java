package sova.x.api.audio;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;
import sova.x.data.VKList;

/**
 * audio.search: tracks matching the query, a page at a time; searchOwn limits it to the user's own music.
 */
public final class AudioSearch extends ApiRequest2<VKList<MusicTrack>> {

    public AudioSearch(String query, boolean searchOwn, int offset, int count) {
        super("audio.search");
        param("q", query);
        param("search_own", searchOwn ? 1 : 0);
        param("offset", offset);
        param("count", count);
    }

    /** Match the query against the artist names only. */
    public AudioSearch setPerformerOnly(boolean performerOnly) {
        param("performer_only", performerOnly ? 1 : 0);
        return this;
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        return new VKList<>(response.getJSONObject("response"), MusicTrack.jsonParser);
    }
}
