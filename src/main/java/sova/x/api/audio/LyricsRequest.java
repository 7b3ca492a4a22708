/*
 * The constructor sends only the lyrics id. parse() takes the "text" field of the response into an
 * immutable Result.
 */
package sova.x.api.audio;

import org.json.JSONObject;

import sova.api.ApiRequest;

/**
 * audio.getLyrics: the words of a track by its lyrics id.
 */
public final class LyricsRequest extends ApiRequest<LyricsRequest.Result> {

    public LyricsRequest(int lyricsId) {
        super("audio.getLyrics");
        param("lyrics_id", lyricsId);
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        // optString without a fallback yields an empty string when "text" is missing, so
        // Result.text is not null.
        return new Result(response.getJSONObject("response").optString("text"));
    }

    public static final class Result {
        public final String text;

        Result(String text) {
            this.text = text;
        }
    }
}
