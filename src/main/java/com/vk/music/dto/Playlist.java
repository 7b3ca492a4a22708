/*
 * Holds one playlist as read from an API JSON object, from a Serializer stream, or copied from
 * another Playlist, and writes itself back to a stream with serializeTo. The stream constructor
 * reads the fields in exactly the order serializeTo writes them, nesting original, followLink,
 * link and the thumbs through their own CREATORs. Identity for equals, hashCode and getUniqueId
 * comes from owner, id and type alone, so two copies with different titles or counts still compare
 * equal.
 */
package com.vk.music.dto;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.serialize.Serializer;
import com.vk.dto.music.Thumb;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An audio playlist. type: 0 a user's playlist, 1 an album, 2 the saved-tracks list of this
 * device. A followed playlist keeps the playlist it copies in original.
 */
public final class Playlist extends Serializer.StreamParcelableAdapter {

    /**
     * Values for type; the JSON constructor stores the API's type number as it comes, without
     * checking it against these.
     */
    public static final int TYPE_PLAYLIST = 0;
    public static final int TYPE_ALBUM = 1;
    public static final int TYPE_SAVED = 2;

    public int id;
    public int ownerId;
    public int type;
    public String title;
    @Nullable public String description;
    @Nullable public String accessKey;
    /** Greater than 0 for a playlist of a paid or closed album. */
    public int accessType;
    @Nullable public Playlist original;
    /** Set once this playlist is followed: where the user's copy points. */
    @Nullable public PlaylistLink followLink;
    /** The resolved link of a playlist opened by reference. */
    @Nullable public PlaylistLink link;
    public boolean isFollowing;
    @Nullable public Thumb thumb;
    @Nullable public List<Thumb> thumbs;
    @Nullable public String artist;
    @Nullable public String artistName;
    public int artistCount;
    public int count;
    public int followersCount;
    /** Seconds since the epoch; 0 when unknown. */
    public long updateTime;
    @Nullable public List<String> snippetUsers;
    public int snippetCount;
    @Nullable public String snippetMain;
    @Nullable public String snippetExtra;
    @Nullable public String snippetOther;

    public Playlist(String title, int ownerId, int type) {
        this.title = title;
        this.ownerId = ownerId;
        this.type = type;
    }

    /**
     * Copies every field; thumbs and snippetUsers get new lists, so adding to or removing from
     * them on the copy leaves p's lists as they were, while original, followLink, link and thumb
     * objects stay shared with p.
     */
    public Playlist(@NonNull Playlist p) {
        id = p.id;
        ownerId = p.ownerId;
        type = p.type;
        title = p.title;
        description = p.description;
        accessKey = p.accessKey;
        accessType = p.accessType;
        original = p.original;
        followLink = p.followLink;
        link = p.link;
        isFollowing = p.isFollowing;
        thumb = p.thumb;
        thumbs = p.thumbs == null ? null : new ArrayList<>(p.thumbs);
        artist = p.artist;
        artistName = p.artistName;
        artistCount = p.artistCount;
        count = p.count;
        followersCount = p.followersCount;
        updateTime = p.updateTime;
        snippetUsers = p.snippetUsers == null ? null : new ArrayList<>(p.snippetUsers);
        snippetCount = p.snippetCount;
        snippetMain = p.snippetMain;
        snippetExtra = p.snippetExtra;
        snippetOther = p.snippetOther;
    }

    /**
     * Missing keys take the optX defaults: 0 for numbers, false for isFollowing, an empty string
     * for title, and null for description and access key.
     */
    public Playlist(@NonNull JSONObject json) {
        id = json.optInt("id");
        ownerId = json.optInt("owner_id");
        type = json.optInt("type");
        title = json.optString("title");
        description = json.optString("description", null);
        accessKey = json.optString("access_key", null);
        accessType = json.optInt("access_type");
        count = json.optInt("count");
        followersCount = json.optInt("followers");
        updateTime = json.optLong("update_time");
        isFollowing = json.optBoolean("is_following");
        JSONObject o = json.optJSONObject("original");
        if (o != null) {
            // The nested original carries only title, owner, id and access key, and takes the
            // outer playlist's type rather than one read from o.
            original = new Playlist(o.optString("title"), o.optInt("owner_id"), type);
            // playlist_id wins, id is the fallback, and both missing gives 0.
            original.id = o.optInt("playlist_id", o.optInt("id"));
            original.accessKey = o.optString("access_key", null);
        }
        JSONObject f = json.optJSONObject("followed");
        if (f != null) {
            followLink = new PlaylistLink(f);
        }
        JSONObject photo = json.optJSONObject("photo");
        if (photo != null) {
            thumb = new Thumb(photo);
        }
        JSONArray ts = json.optJSONArray("thumbs");
        if (ts != null) {
            thumbs = new ArrayList<>(ts.length());
            for (int i = 0; i < ts.length(); i++) {
                thumbs.add(new Thumb(ts.optJSONObject(i)));
            }
        }
        // artistCount is the array's length and artistName comes from its first entry, so an empty
        // array gives a count of 0 and a null name.
        JSONArray artists = json.optJSONArray("main_artists");
        if (artists != null) {
            artistCount = artists.length();
            JSONObject first = artists.optJSONObject(0);
            artistName = first == null ? null : first.optString("name");
        }
        // artist falls back to artistName when the key is absent, so with neither an artist key
        // nor main_artists it ends up null.
        artist = json.optString("artist", artistName);
    }

    /**
     * Must read the same types in the same order as serializeTo writes them; a change on one side
     * has to be mirrored on the other or every later field is read from the wrong place.
     */
    private Playlist(@NonNull Serializer s) {
        id = s.readInt();
        ownerId = s.readInt();
        type = s.readInt();
        title = s.readString();
        description = s.readString();
        accessKey = s.readString();
        accessType = s.readInt();
        original = s.readStreamParcelable(CREATOR);
        followLink = s.readStreamParcelable(PlaylistLink.CREATOR);
        link = s.readStreamParcelable(PlaylistLink.CREATOR);
        isFollowing = s.readBoolean();
        thumb = s.readStreamParcelable(Thumb.CREATOR);
        thumbs = s.readArrayList(Thumb.CREATOR);
        artist = s.readString();
        artistName = s.readString();
        artistCount = s.readInt();
        count = s.readInt();
        followersCount = s.readInt();
        updateTime = s.readLong();
        String[] users = s.readStringArray();
        // The stream holds the users as a String array; wrapping Arrays.asList in a new ArrayList
        // gives back a list that can grow and shrink.
        snippetUsers = users == null ? null : new ArrayList<>(java.util.Arrays.asList(users));
        snippetCount = s.readInt();
        snippetMain = s.readString();
        snippetExtra = s.readString();
        snippetOther = s.readString();
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(id);
        s.writeInt(ownerId);
        s.writeInt(type);
        s.writeString(title);
        s.writeString(description);
        s.writeString(accessKey);
        s.writeInt(accessType);
        s.writeStreamParcelable(original);
        s.writeStreamParcelable(followLink);
        s.writeStreamParcelable(link);
        s.writeBoolean(isFollowing);
        s.writeStreamParcelable(thumb);
        s.writeList(thumbs);
        s.writeString(artist);
        s.writeString(artistName);
        s.writeInt(artistCount);
        s.writeInt(count);
        s.writeInt(followersCount);
        s.writeLong(updateTime);
        // A null list is written as a null array, matching the null check on the reading side.
        s.writeStringArray(snippetUsers == null ? null : snippetUsers.toArray(new String[0]));
        s.writeInt(snippetCount);
        s.writeString(snippetMain);
        s.writeString(snippetExtra);
        s.writeString(snippetOther);
    }

    public int getId() {
        return id;
    }

    /** Owner in the high half and id in the low half: unique for list rows. */
    public long getUniqueId() {
        // Masking id keeps a negative id from sign-extending over the owner half: ownerId 1 and id
        // -1 give 0x1FFFFFFFF, while without the mask the OR would give -1.
        return (((long) ownerId) << 32) | (id & 0xffffffffL);
    }

    @NonNull
    public Playlist copy() {
        return new Playlist(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Playlist)) return false;
        Playlist p = (Playlist) o;
        // Only id, owner and type count, matching hashCode; the same playlist re-read with another
        // title or count is equal to the old one.
        return id == p.id && ownerId == p.ownerId && type == p.type;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals: ownerId 1, id 2, type 0 gives 31 * 33 + 0 = 1023.
        return 31 * (31 * ownerId + id) + type;
    }

    /**
     * Rebuilds a Playlist through the stream constructor, which also uses this creator to read the
     * nested original.
     */
    public static final Serializer.Creator<Playlist> CREATOR = new Serializer.CreatorAdapter<Playlist>() {
        @Override
        public Playlist createFromSerializer(Serializer s) {
            return new Playlist(s);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
