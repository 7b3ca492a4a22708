package sova.x.api.models;

import android.support.annotation.Nullable;

import com.vk.dto.user.UserProfileGift;

import org.json.JSONObject;

/**
 * A gift a user received: the gift, who sent it (fromId 0 and no profile: anonymous), when, with
 * which message, and whether it is private (only the recipient sees the sender).
 */
public class GiftItem {
    public final int id;
    public final int fromId;
    @Nullable public UserProfileGift from;
    @Nullable public final Gift gift;
    public final long date;
    @Nullable public final String message;
    /** As the API sends it: 0 public, 1 the sender is shown to the recipient only, 2 anonymous. */
    public final int privacy;

    public GiftItem(JSONObject o) {
        id = o.optInt("id");
        fromId = o.optInt("from_id");
        JSONObject g = o.optJSONObject("gift");
        gift = g != null ? new Gift(g) : null;
        date = o.optLong("date");
        message = o.optString("message", null);
        privacy = o.optInt("privacy");
    }

    public boolean isPrivate() {
        return privacy != 0;
    }
}
