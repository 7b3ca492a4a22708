/*
 * Builder gathers the owner id, paging values and flags, and build() hands it to the constructor,
 * which turns each one into a request parameter. parse() reads the "response" object and fills an
 * AudioResponse from whichever of its owner, playlist, playlists, audios and notifications
 * sections are present. A missing section leaves its field null, except tracks, which falls back
 * to an empty list.
 */
package sova.x.api.audio;

import android.support.annotation.Nullable;

import com.vk.music.dto.Playlist;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;
import sova.x.data.UserNotification;
import sova.x.data.VKList;

/**
 * One owner's music page (execute.getMusicPage): a page of tracks (offset, count) and, when asked,
 * the page's texts and the owner's playlists; the current user's page also carries notifications.
 */
public final class AudioPageRequest extends ApiRequest2<AudioPageRequest.AudioResponse> {

    AudioPageRequest(Builder b) {
        super("execute.getMusicPage");
        param("owner_id", b.ownerId);
        // Booleans go out as 1 or 0. playlists_count is sent even when playlists are not asked
        // for, and is 0 if playlistLimit() was never called.
        param("need_owner", b.withInfo ? 1 : 0);
        param("need_playlists", b.withPlaylists ? 1 : 0);
        param("playlists_count", b.playlistLimit);
        param("audio_offset", b.offset);
        param("audio_count", b.count);
        // need_notifications is left out entirely, rather than sent as 0, when the page is not the
        // current user's.
        if (b.forCurrentUser) {
            param("need_notifications", 1);
        }
    }

    @Override
    public Object parse(JSONObject json) throws Exception {
        JSONObject r = json.getJSONObject("response");
        AudioResponse result = new AudioResponse();
        JSONObject owner = r.optJSONObject("owner");
        if (owner != null) {
            // The null fallback keeps a missing key as null rather than an empty string, so
            // callers can tell an absent text from an empty one.
            result.title = owner.optString("title", null);
            result.subtitle = owner.optString("subtitle", null);
            result.description = owner.optString("description", null);
        }
        JSONObject playlist = r.optJSONObject("playlist");
        if (playlist != null) {
            // The single "playlist" object is kept apart from the "playlists" list; either may be
            // present without the other.
            result.firstPlaylist = new Playlist(playlist);
        }
        JSONObject playlists = r.optJSONObject("playlists");
        if (playlists != null) {
            result.playlists = new VKList<>(playlists, Playlist::new);
        }
        JSONObject audios = r.optJSONObject("audios");
        // tracks is never null: without an "audios" object it is an empty VKList, so callers can
        // iterate it without a check.
        result.tracks = audios != null ? new VKList<>(audios, MusicTrack.jsonParser) : new VKList<MusicTrack>();
        JSONArray notifications = r.optJSONArray("notifications");
        if (notifications != null) {
            // The list is created only when the array exists, so an empty array gives an empty
            // list and a missing one leaves null.
            result.notifications = new ArrayList<>();
            for (int i = 0; i < notifications.length(); i++) {
                result.notifications.add(new UserNotification(notifications.getJSONObject(i)));
            }
        }
        return result;
    }

    /** What the page holds; texts and playlists are null when not asked for or absent. */
    public static final class AudioResponse {
        @Nullable public String title;
        @Nullable public String subtitle;
        @Nullable public String description;
        @Nullable public Playlist firstPlaylist;
        @Nullable public VKList<Playlist> playlists;
        public VKList<MusicTrack> tracks;
        @Nullable public ArrayList<UserNotification> notifications;
    }

    public static final class Builder {
        /**
         * Only ownerId is fixed in the constructor; every other field keeps its default until set,
         * e.g. count 0 if count() is never called.
         */
        final int ownerId;
        boolean withInfo;
        boolean withPlaylists;
        int playlistLimit;
        int offset;
        int count;
        boolean forCurrentUser;

        public Builder(int ownerId) {
            this.ownerId = ownerId;
        }

        public Builder withInfo(boolean withInfo) {
            this.withInfo = withInfo;
            return this;
        }

        public Builder withPlaylists(boolean withPlaylists) {
            this.withPlaylists = withPlaylists;
            return this;
        }

        public Builder playlistLimit(int limit) {
            this.playlistLimit = limit;
            return this;
        }

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        public Builder count(int count) {
            this.count = count;
            return this;
        }

        public Builder forCurrentUser(boolean forCurrentUser) {
            this.forCurrentUser = forCurrentUser;
            return this;
        }

        public AudioPageRequest build() {
            return new AudioPageRequest(this);
        }
    }
}
