package sova.x.api.models;

import org.json.JSONObject;

/**
 * The answer of video.liveHeartbeat (and the spectators push of the live events): how many people
 * watch now, the donation balance, and the event type the counts came with.
 */
public class LiveSpectators {

    /** Spectators right now. */
    public int count;
    /** Viewers shown on the spectators widget. */
    public int viewers;
    /** Donation balance of the broadcast. */
    public int balance;
    /** Event type; 2, 5 and 6 carry viewer and balance counts. */
    public int type;

    public LiveSpectators(JSONObject json) {
        count = json.optInt("spectators", json.optInt("count"));
        viewers = json.optInt("viewers", count);
        balance = json.optInt("balance");
        type = json.optInt("type", 6);
    }
}
