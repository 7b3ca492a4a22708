/*
 * Builds a game request from an apps.getRequests item, finding its senders and game in the lookup
 * arrays that come with the answer, and carries it through a Serializer stream. The app's display
 * fields are not written to the stream: setApp derives them from the app after parsing and again
 * after reading, so they stay in step with app. The cached text lives only in memory. Identity
 * rests on id alone.
 */
package com.vk.dto.games;

import android.util.SparseArray;

import com.vk.core.serialize.Serializer;
import com.vk.dto.common.ImageSize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.x.UserProfile;
import sova.x.data.ApiApplication;

/**
 * A game request or invite (type 1 an invite, 2 a request) from one or more users, with its game:
 * the game's name, subtitle and icon, the request's key and name, whether it was viewed and
 * whether it is still active. Two requests are equal when their ids are.
 */
public class GameRequest extends Serializer.StreamParcelableAdapter {
    public int id;
    public int type;
    public int date;
    public String text;
    public int appId;
    public int fromId;
    public String key;
    public String name;
    public boolean viewed;
    public boolean active;
    public ApiApplication app;
    public String appName;
    public String appSubtitle;
    public String appIcon;
    /**
     * Holds only senders found in the profiles array; unknown ids are skipped, so the list can be
     * shorter than the from array or empty.
     */
    public List<UserProfile> users = new ArrayList<>();
    private CharSequence cachedText;

    public GameRequest() {
    }

    /** An item of apps.getRequests; its users and game come from the answer's profiles and apps. */
    public GameRequest(JSONObject o, SparseArray<UserProfile> profiles, SparseArray<ApiApplication> apps) {
        id = o.optInt("id");
        // Any type other than invite, including a missing one, becomes 2.
        type = "invite".equals(o.optString("type")) ? 1 : 2;
        date = o.optInt("date");
        text = o.optString("text");
        appId = o.optInt("app_id");
        fromId = o.optInt("from_id");
        key = o.optString("key");
        name = o.optString("name");
        // A missing unread key counts as 0, so the request reads as viewed.
        viewed = o.optInt("unread") == 0;
        // Defaults to 1, so a request without the key is active.
        active = o.optInt("active", 1) == 1;
        JSONArray from = o.optJSONArray("from");
        // Without a from array the loop runs once and looks up fromId; with one, it looks up each
        // listed id.
        for (int i = 0; i < (from != null ? from.length() : 1); i++) {
            UserProfile user = profiles.get(from != null ? from.optInt(i) : fromId);
            if (user != null) users.add(user);
        }
        setApp(apps.get(appId));
    }

    private void setApp(ApiApplication a) {
        app = a;
        // A null app leaves appName, appSubtitle and appIcon untouched.
        if (a != null) {
            appName = a.title;
            appSubtitle = a.shortDescription;
            // Picks the icon size closest to 150 wide; a null or empty icon list leaves appIcon
            // null.
            ImageSize icon = a.icon != null && !a.icon.isEmpty() ? a.icon.findClosestByWidth(150) : null;
            appIcon = icon != null ? icon.getUrl() : null;
        }
    }

    public CharSequence getCachedText() {
        return cachedText;
    }

    public void setCachedText(CharSequence text) {
        cachedText = text;
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(id);
        s.writeInt(type);
        s.writeInt(date);
        s.writeString(text);
        s.writeInt(appId);
        s.writeInt(fromId);
        s.writeString(key);
        s.writeString(name);
        s.writeBoolean(viewed);
        s.writeBoolean(active);
        s.writeStreamParcelable(app);
        s.writeStreamParcelableList(users);
    }

    public static final Serializer.Creator<GameRequest> CREATOR = new Serializer.CreatorAdapter<GameRequest>() {
        @Override
        public GameRequest createFromSerializer(Serializer s) {
            GameRequest r = new GameRequest();
            r.id = s.readInt();
            r.type = s.readInt();
            r.date = s.readInt();
            r.text = s.readString();
            r.appId = s.readInt();
            r.fromId = s.readInt();
            r.key = s.readString();
            r.name = s.readString();
            r.viewed = s.readBoolean();
            r.active = s.readBoolean();
            // Goes through setApp so the display fields are rebuilt from the app just read.
            r.setApp(s.readStreamParcelable(ApiApplication.CREATOR));
            r.users = s.readStreamParcelableList(UserProfile.CREATOR);
            return r;
        }

        @Override
        public GameRequest[] newArray(int size) {
            return new GameRequest[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Two requests with the same id are equal whatever their other fields, which matches
        // hashCode returning the id.
        return o instanceof GameRequest && ((GameRequest) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
