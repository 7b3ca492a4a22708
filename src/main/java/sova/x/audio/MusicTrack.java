package sova.x.audio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vk.core.serialize.Serializer;
import com.vk.dto.music.Thumb;

import org.json.JSONObject;

import sova.x.data.JsonParser;

/**
 * One audio track of the API: ids, names, duration, file URL and the state the music screens keep
 * on it (removed from the user's list, uploading, local file).
 */
public class MusicTrack extends Serializer.StreamParcelableAdapter {

    public int id;
    public int ownerId;
    public String artist;
    public String title;
    /** Seconds. */
    public int duration;
    public String url;
    public String accessKey;
    public int lyricsId;
    @Nullable public String lyrics;
    @Nullable public Album album;
    public boolean restricted;
    /** Set when the user removed the track from the list on screen; adding back restores it. */
    public boolean removed;
    /** A file of this device (a track being uploaded). */
    public boolean local;
    @Nullable public String filePath;
    public int uploadId;
    /** Identity of the track inside the player queue. */
    @Nullable public String uuid;
    @Nullable private String referrer;

    public MusicTrack() {
    }

    public MusicTrack(int id, int ownerId, String artist, String title, int duration, String url) {
        this.id = id;
        this.ownerId = ownerId;
        this.artist = artist;
        this.title = title;
        this.duration = duration;
        this.url = url;
    }

    public MusicTrack(@NonNull MusicTrack other) {
        this(other.id, other.ownerId, other.artist, other.title, other.duration, other.url);
        accessKey = other.accessKey;
        lyricsId = other.lyricsId;
        lyrics = other.lyrics;
        album = other.album;
        restricted = other.restricted;
        removed = other.removed;
        local = other.local;
        filePath = other.filePath;
        uploadId = other.uploadId;
        uuid = other.uuid;
        referrer = other.referrer;
    }

    public MusicTrack(@NonNull JSONObject json) {
        id = json.optInt("id");
        ownerId = json.optInt("owner_id");
        artist = json.optString("artist");
        title = json.optString("title");
        duration = json.optInt("duration");
        url = json.optString("url");
        accessKey = json.optString("access_key", null);
        lyricsId = json.optInt("lyrics_id");
        restricted = json.optBoolean("content_restricted") || TextUtils.isEmpty(url);
        JSONObject a = json.optJSONObject("album");
        if (a != null) {
            album = new Album(a);
        }
    }

    public MusicTrack(@NonNull Serializer s) {
        id = s.readInt();
        ownerId = s.readInt();
        artist = s.readString();
        title = s.readString();
        duration = s.readInt();
        url = s.readString();
        accessKey = s.readString();
        lyricsId = s.readInt();
        lyrics = s.readString();
        restricted = s.readBoolean();
        removed = s.readBoolean();
        local = s.readBoolean();
        filePath = s.readString();
        uploadId = s.readInt();
        uuid = s.readString();
        album = s.readStreamParcelable(Album.CREATOR);
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(id);
        s.writeInt(ownerId);
        s.writeString(artist);
        s.writeString(title);
        s.writeInt(duration);
        s.writeString(url);
        s.writeString(accessKey);
        s.writeInt(lyricsId);
        s.writeString(lyrics);
        s.writeBoolean(restricted);
        s.writeBoolean(removed);
        s.writeBoolean(local);
        s.writeString(filePath);
        s.writeInt(uploadId);
        s.writeString(uuid);
        s.writeStreamParcelable(album);
    }

    /** The full id ("ownerId_id"): callers key requests and maps by it. */
    @NonNull
    public final String getId() {
        return getFullId();
    }

    /** "ownerId_id", the form the API takes for audio ids. */
    @NonNull
    public final String getFullId() {
        return ownerId + "_" + id;
    }

    /** The full id with the access key, as attachments and saved-track lookups name a track. */
    @NonNull
    public final String getKey() {
        return TextUtils.isEmpty(accessKey) ? getFullId() : getFullId() + "_" + accessKey;
    }

    @NonNull
    public final String getTrackId() {
        return getFullId();
    }

    /** Owner in the high half and id in the low half: unique for list rows. */
    public final long getUniqueId() {
        return (((long) ownerId) << 32) | (id & 0xffffffffL);
    }

    public final long getStableId() {
        return getUniqueId();
    }

    public final void setIds(int ownerId, int id) {
        this.ownerId = ownerId;
        this.id = id;
    }

    /** Takes the new id when the track still has the old one (after an add that copied it). */
    public final void replaceId(int oldId, int newId) {
        if (id == oldId) {
            id = newId;
        }
    }

    public final void setReferrer(@Nullable String referrer, @Nullable String unused) {
        this.referrer = referrer;
    }

    @Nullable
    public final String getReferrer() {
        return referrer;
    }

    /** The address of the album cover about width pixels wide, or null when the track has none. */
    @Nullable
    public final String getThumbUrl(int width) {
        Thumb thumb = getThumb();
        return thumb == null ? null : thumb.getUrl(width);
    }

    /** The album cover, or null when the track has none. */
    @Nullable
    public final Thumb getThumb() {
        return album == null ? null : album.thumb;
    }

    /** The album cover of at least the given width, or null when the track has none. */
    @Nullable
    public final String getPhotoUrl(int width) {
        Thumb thumb = getThumb();
        return thumb == null ? null : thumb.getUrl(width);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MusicTrack)) return false;
        MusicTrack t = (MusicTrack) o;
        return id == t.id && ownerId == t.ownerId;
    }

    @Override
    public int hashCode() {
        return 31 * ownerId + id;
    }

    @Override
    public String toString() {
        return "audio" + getFullId();
    }

    public static final JsonParser<MusicTrack> jsonParser = new JsonParser<MusicTrack>() {
        @Override
        public MusicTrack parse(JSONObject json) {
            return new MusicTrack(json);
        }
    };

    public static final JsonParser<MusicTrack> PARSER = jsonParser;

    public static final Serializer.Creator<MusicTrack> CREATOR = new Serializer.CreatorAdapter<MusicTrack>() {
        @Override
        public MusicTrack createFromSerializer(Serializer s) {
            return new MusicTrack(s);
        }

        @Override
        public MusicTrack[] newArray(int size) {
            return new MusicTrack[size];
        }
    };

    /** The album a track belongs to: its title and cover. */
    public static final class Album extends Serializer.StreamParcelableAdapter {
        public int id;
        public int ownerId;
        public String title;
        @Nullable public Thumb thumb;

        Album(JSONObject json) {
            id = json.optInt("id");
            ownerId = json.optInt("owner_id");
            title = json.optString("title");
            JSONObject t = json.optJSONObject("thumb");
            thumb = t == null ? null : new Thumb(t);
        }

        Album(Serializer s) {
            id = s.readInt();
            ownerId = s.readInt();
            title = s.readString();
            thumb = s.readStreamParcelable(Thumb.CREATOR);
        }

        @Override
        public void serializeTo(Serializer s) {
            s.writeInt(id);
            s.writeInt(ownerId);
            s.writeString(title);
            s.writeStreamParcelable(thumb);
        }

        public static final Serializer.Creator<Album> CREATOR = new Serializer.CreatorAdapter<Album>() {
            @Override
            public Album createFromSerializer(Serializer s) {
                return new Album(s);
            }

            @Override
            public Album[] newArray(int size) {
                return new Album[size];
            }
        };
    }
}
