/*
 * Builder holds the playlist and owner ids plus paging, flags and an optional access key, and
 * build() passes it to the constructor as request parameters. parse() reads the owner's name, the
 * playlist and the page of tracks from the "response" object. Owner name and playlist stay null
 * when their sections are missing, while tracks falls back to an empty list.
 */
package sova.x.api.audio;

import android.support.annotation.Nullable;

import com.vk.music.dto.Playlist;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;
import sova.x.data.VKList;

/**
 * One playlist's page (execute.getPlaylist): a page of its tracks and, when asked, the playlist itself and
 * its owner's name.
 */
public final class PlaylistTracks extends ApiRequest2<PlaylistTracks.Result> {

    PlaylistTracks(Builder b) {
        super("execute.getPlaylist");
        param("owner_id", b.ownerId);
        param("id", b.playlistId);
        // Booleans go out as 1 or 0, so the owner and playlist sections are only requested when
        // the flags were set.
        param("need_owner", b.updateOwner ? 1 : 0);
        param("need_playlist", b.updatePlaylist ? 1 : 0);
        param("audio_offset", b.offset);
        param("audio_count", b.count);
        // The access key is sent only when one was given; by default it is null and left out.
        if (b.accessKey != null) {
            param("access_key", b.accessKey);
        }
    }

    @Override
    public Object parse(JSONObject json) throws Exception {
        JSONObject r = json.getJSONObject("response");
        Result result = new Result();
        JSONObject owner = r.optJSONObject("owner");
        if (owner != null) {
            // The null fallback leaves ownerName null when the owner section has no name.
            result.ownerName = owner.optString("name", null);
        }
        JSONObject playlist = r.optJSONObject("playlist");
        if (playlist != null) {
            result.playlist = new Playlist(playlist);
        }
        JSONObject audios = r.optJSONObject("audios");
        // tracks is never null: a missing "audios" object gives an empty VKList.
        result.tracks = audios != null ? new VKList<>(audios, MusicTrack.jsonParser) : new VKList<MusicTrack>();
        return result;
    }

    /** The page; ownerName and playlist are null when not asked for. */
    public static final class Result {
        @Nullable public String ownerName;
        @Nullable public Playlist playlist;
        public VKList<MusicTrack> tracks;
    }

    public static final class Builder {
        /**
         * The Builder's constructor takes the playlist id first and the owner id second; swapping
         * them yields a request for the wrong playlist.
         */
        final int playlistId;
        final int ownerId;
        boolean updateOwner;
        boolean updatePlaylist;
        int offset;
        int count;
        String accessKey;

        public Builder(int playlistId, int ownerId) {
            this.playlistId = playlistId;
            this.ownerId = ownerId;
        }

        public Builder setUpdateOwner(boolean updateOwner) {
            this.updateOwner = updateOwner;
            return this;
        }

        public Builder setUpdatePlaylist(boolean updatePlaylist) {
            this.updatePlaylist = updatePlaylist;
            return this;
        }

        public Builder setOffset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        public Builder setAccessKey(String accessKey) {
            this.accessKey = accessKey;
            return this;
        }

        public PlaylistTracks build() {
            return new PlaylistTracks(this);
        }
    }
}
