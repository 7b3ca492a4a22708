package com.vk.dto.newsfeed;

import com.vk.core.serialize.Serializer;
import com.vk.dto.common.VerifyInfo;

import org.json.JSONObject;

/**
 * The author of a post, article or comment: a user (positive id) or a community (negative id).
 */
public class Owner extends Serializer.StreamParcelableAdapter {

    private int id;
    private String name;
    private String photo;
    private VerifyInfo verifyInfo;
    private boolean closed;
    // a user who is online, a community the user is a member of (the feeds mark such owners' entries)
    private boolean flagged;
    // a line under the name (the discover feed); not in the API objects the feed parses
    private String subtitle;
    // the owner is known locally (the chat's caches have its profile); not serialized
    private boolean available = true;

    public Owner() {
    }

    public Owner(int id, String name, String photo, VerifyInfo verifyInfo) {
        this.id = id;
        this.name = name;
        this.photo = photo;
        this.verifyInfo = verifyInfo;
    }

    /** A user from {id, first_name, last_name, photo_100 ...}. */
    public Owner(int id, String name, String photo, boolean flagged) {
        this(id, name, photo, (VerifyInfo) null);
        this.flagged = flagged;
    }

    public static Owner fromUser(JSONObject json) {
        Owner o = new Owner(json.optInt("id"),
                (json.optString("first_name", "") + " " + json.optString("last_name", "")).trim(),
                photoOf(json), VerifyInfo.Companion.fromJson(json));
        o.closed = json.optBoolean("is_closed");
        o.flagged = json.optInt("online") == 1;
        return o;
    }

    /** A community from {id, name, photo_100 ...}; its owner id is negative. */
    public static Owner fromGroup(JSONObject json) {
        Owner o = new Owner(-Math.abs(json.optInt("id")), json.optString("name", ""), photoOf(json),
                VerifyInfo.Companion.fromJson(json));
        o.closed = json.optInt("is_closed") != 0;
        o.flagged = json.optInt("is_member") == 1;
        return o;
    }

    private static String photoOf(JSONObject json) {
        return json.optString("photo_100", json.optString("photo_50", null));
    }

    /** Takes the other's values; null leaves this one as it is. */
    public Owner copyFrom(Owner other) {
        if (other != null) {
            id = other.id;
            name = other.name;
            photo = other.photo;
            verifyInfo = other.verifyInfo;
            closed = other.closed;
            flagged = other.flagged;
        }
        return this;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public VerifyInfo getVerifyInfo() {
        return verifyInfo;
    }

    public void setVerifyInfo(VerifyInfo verifyInfo) {
        this.verifyInfo = verifyInfo;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(id);
        s.writeString(name);
        s.writeString(photo);
        s.writeBoolean(verifyInfo != null);
        if (verifyInfo != null) verifyInfo.serializeTo(s);
        s.writeBoolean(closed);
        s.writeBoolean(flagged);
    }

    public static final Serializer.Creator<Owner> CREATOR = new Serializer.CreatorAdapter<Owner>() {
        @Override
        public Owner createFromSerializer(Serializer s) {
            Owner o = new Owner(s.readInt(), s.readString(), s.readString(), null);
            if (s.readBoolean()) o.verifyInfo = new VerifyInfo().readFrom(s);
            o.closed = s.readBoolean();
            o.flagged = s.readBoolean();
            return o;
        }

        @Override
        public Owner[] newArray(int size) {
            return new Owner[size];
        }
    };
}
