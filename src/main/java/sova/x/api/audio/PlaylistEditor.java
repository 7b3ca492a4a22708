/*
 * Builder gathers owner, optional playlist id, title, description and tracks. The constructor
 * picks the method from the playlist id and sends all the fields. The Builder is kept because
 * parse() rebuilds the playlist from it when the response is not an object.
 */
package sova.x.api.audio;

import android.text.TextUtils;

import com.vk.music.dto.Playlist;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;

/**
 * Saves a playlist: without a playlist id audio.createPlaylist makes a new one of the owner, with one
 * audio.editPlaylist changes it. Title, description and the whole track list (in order) are sent; the
 * result is the saved playlist.
 */
public final class PlaylistEditor extends ApiRequest2<Playlist> {

    private final Builder b;

    PlaylistEditor(Builder b) {
        // A playlistId of 0 means a new playlist. For example, setPlaylistId(15) selects
        // audio.editPlaylist and adds playlist_id=15 below.
        super(b.playlistId == 0 ? "audio.createPlaylist" : "audio.editPlaylist");
        this.b = b;
        param("owner_id", b.ownerId);
        if (b.playlistId != 0) {
            param("playlist_id", b.playlistId);
        }
        param("title", b.title);
        // description is left out when null, while title is sent even if it was never set.
        if (b.description != null) {
            param("description", b.description);
        }
        List<String> ids = new ArrayList<>();
        for (MusicTrack track : b.tracks) {
            ids.add(track.getFullId());
        }
        // Ids are comma-joined in the order the tracks were added; two tracks give "a,b" and no
        // tracks give an empty string.
        param("audio_ids", TextUtils.join(",", ids));
    }

    @Override
    public Object parse(JSONObject json) throws Exception {
        JSONObject created = json.optJSONObject("response");
        if (created != null) {
            return new Playlist(created);
        }
        // audio.editPlaylist answers 1: the playlist is what was sent.
        Playlist playlist = new Playlist(b.title, b.ownerId, Playlist.TYPE_PLAYLIST);
        playlist.id = b.playlistId;
        playlist.description = b.description;
        // The edit response carries no playlist, so count is taken from the number of tracks that
        // were sent.
        playlist.count = b.tracks.size();
        return playlist;
    }

    public static final class Builder {
        int ownerId;
        int playlistId;
        String title;
        String description;
        /**
         * Tracks can only be appended; the list is final and the Builder has no way to remove one.
         */
        final List<MusicTrack> tracks = new ArrayList<>();

        public Builder setOwnerId(int ownerId) {
            this.ownerId = ownerId;
            return this;
        }

        public Builder setPlaylistId(int playlistId) {
            this.playlistId = playlistId;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder addTrack(MusicTrack track) {
            tracks.add(track);
            return this;
        }

        public PlaylistEditor build() {
            return new PlaylistEditor(this);
        }
    }
}
