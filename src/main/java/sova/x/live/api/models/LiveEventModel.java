package sova.x.live.api.models;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vk.dto.music.Thumb;

import org.json.JSONObject;

import sova.api.Group;
import sova.x.UserProfile;

/**
 * One event of a live video's long poll: a comment (type 1 and 13), a sticker (12, and 2 with a
 * sticker id), a gift (3, 5), a like (7), a friend joining or sharing (10, 11) ... The sender's
 * profile or community is filled in by the subscribers that look it up; the display fields by the
 * chat presenter.
 */
public final class LiveEventModel {

    public int type;
    public int subtype;
    public int userId;
    public int ownerId;
    public int videoId;
    public int commentId;
    /** The community or user an announcement (subscription) is about; below 0 for a community. */
    public int targetId;
    public int stickerId;
    public int giftId;
    public int amount;
    public int onlineUsers;
    /** Milliseconds. */
    public long time;
    @Nullable public String text;
    @Nullable public String plainText;
    @Nullable public String imageUrl;
    @Nullable public Thumb image;

    @Nullable public UserProfile user;
    @Nullable public Group group;
    public boolean self;
    public boolean fromOwner;
    @Nullable public CharSequence displayText;
    @Nullable public CharSequence displayName;
    @Nullable public CharSequence userName;

    /** An own comment shown before the server confirms it. */
    public LiveEventModel(String text, int commentId, @Nullable UserProfile user, @Nullable Group group,
                          int videoId, int ownerId, long time) {
        this.type = 1;
        this.text = text;
        this.plainText = text;
        this.commentId = commentId;
        this.user = user;
        this.group = group;
        this.userId = user != null ? user.uid : 0;
        this.videoId = videoId;
        this.ownerId = ownerId;
        this.time = time;
        this.self = true;
    }

    public LiveEventModel(JSONObject o) {
        type = o.optInt("type");
        subtype = o.optInt("subtype");
        userId = o.optInt("user_id", o.optInt("from_id"));
        ownerId = o.optInt("owner_id");
        videoId = o.optInt("video_id");
        commentId = o.optInt("comment_id", o.optInt("id"));
        targetId = o.optInt("target_id");
        stickerId = o.optInt("sticker_id");
        giftId = o.optInt("gift_id");
        amount = o.optInt("amount");
        onlineUsers = o.optInt("online_users");
        time = o.optLong("date") * 1000L;
        text = o.optString("text", null);
        plainText = text;
        imageUrl = o.optString("image_url", null);
        JSONObject img = o.optJSONObject("image");
        if (img != null) {
            image = new Thumb(img);
        }
    }

    /** The sender's name: the user's, else the community's, else empty. */
    public String getName() {
        if (user != null && !TextUtils.isEmpty(user.fullName)) return user.fullName;
        if (group != null && !TextUtils.isEmpty(group.name)) return group.name;
        return "";
    }

    public boolean isFemale() {
        return user != null && user.female;
    }

    @Override
    public String toString() {
        return "LiveEventModel{type=" + type + ", userId=" + userId + ", text=" + text + "}";
    }
}
