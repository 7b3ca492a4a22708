/*
 * Sends a heartbeat for a live video through video.liveHeartbeat and wraps the reply's response
 * object in LiveSpectators.
 */
package sova.api.video;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.api.models.LiveSpectators;

public final class LiveHeartbeatRequest extends ApiRequest2 {

    /**
     * The short form sends a spectator count of 0 and extended 0, and it sends no fields list.
     */
    public LiveHeartbeatRequest(int ownerId, int videoId) {
        super("video.liveHeartbeat");
        param("owner_id", ownerId);
        param("video_id", videoId);
        param("spectators_count", 0);
        param("extended", 0);
    }

    /**
     * The fields list is sent even when extended is false, in which case extended goes out as 0.
     */
    public LiveHeartbeatRequest(int ownerId, int videoId, int spectatorsCount, boolean extended) {
        super("video.liveHeartbeat");
        param("owner_id", ownerId);
        param("video_id", videoId);
        param("spectators_count", spectatorsCount);
        param("extended", extended ? 1 : 0);
        param("fields", "members_count,counters,screen_name,domain,photo_50,photo_100,photo_200,name,city,country,friend_status,counters,screen_name,domain,first_name_gen,first_name,last_name,nickname,photo_small,photo_medium,photo_big,bdate,city,country,sex");
    }

    @Override
    public final Object parseResponse(JSONObject response) throws Exception {
        // getJSONObject throws if response is absent or is not an object, and that exception
        // reaches the caller.
        return new LiveSpectators(response.getJSONObject("response"));
    }
}
