/*
 * Fetches video.getStreamSearchOptions without extended data and wraps the response object in
 * StreamSearchOptions.
 */
package sova.api.video;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.api.models.StreamSearchOptions;

public final class StreamSearchOptionsRequest extends ApiRequest2 {
    public StreamSearchOptionsRequest() {
        super("video.getStreamSearchOptions");
        param("extended", 0);
    }

    @Override
    public final Object parseResponse(JSONObject root) throws Exception {
        // Throws when the reply has no response object.
        return new StreamSearchOptions(root.getJSONObject("response"));
    }
}
