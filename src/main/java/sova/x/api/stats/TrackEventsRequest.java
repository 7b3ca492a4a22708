/*
 * Sends a batch of custom stats events as a single JSON array string and reports success without
 * reading the reply.
 */
package sova.x.api.stats;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest;

public final class TrackEventsRequest extends ApiRequest{
    public TrackEventsRequest(JSONArray events){
        super("stats.trackCustomEvents");
        param("events", events.toString());
    }

    /**
     * Both parsers return true whatever the reply contains, so the response body never changes the
     * result.
     */
    @Override
    public final Boolean parseBoolean(JSONObject jsonObject) {
        return true;
    }

    @Override
    public final Object parseResponse(JSONObject o) throws Exception {
        return true;
    }
}
