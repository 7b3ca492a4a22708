package sova.x.live.api.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One answer of the live long poll: the next ts, whether the poll failed (the server wants a new
 * connection), and the events, each tagged with the video it belongs to.
 */
public final class LiveLongPollModel {

    public final long ts;
    public final boolean failed;
    public final List<LiveEventModel> events = new ArrayList<>();

    public LiveLongPollModel(JSONObject json, int videoId, int ownerId) {
        ts = json.optLong("ts");
        failed = json.has("failed");
        JSONArray a = json.optJSONArray("events");
        if (a == null) return;
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o == null) {
                String s = a.optString(i, null);
                if (s == null) continue;
                try {
                    o = new JSONObject(s);
                } catch (Exception e) {
                    continue;
                }
            }
            LiveEventModel event = new LiveEventModel(o);
            if (event.videoId == 0) event.videoId = videoId;
            if (event.ownerId == 0) event.ownerId = ownerId;
            events.add(event);
        }
    }
}
