package sova.x.api.audio;

import org.json.JSONObject;

import com.vk.music.dto.Playlist;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;

/**
 * audio.addToPlaylist: adds a track to a playlist; the result carries the playlist as it is afterwards.
 */
public final class AudioAddToPlaylist extends ApiRequest2<AudioAddToPlaylist.Result> {
    private final int ownerId;
    private final int playlistId;

    private AudioAddToPlaylist(int ownerId, int playlistId, MusicTrack track) {
        super("audio.addToPlaylist");
        this.ownerId = ownerId;
        this.playlistId = playlistId;
        param("owner_id", ownerId);
        param("playlist_id", playlistId);
        param("audio_ids", track.getFullId());
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        final JSONObject json = response.getJSONObject("response").optJSONObject("playlist");
        Playlist playlist;
        if (json != null) {
            playlist = new Playlist(json);
        } else {
            playlist = new Playlist(null, ownerId, 0);
            playlist.id = playlistId;
        }
        return new Result(playlist);
    }

    public static final class Result {
        public final Playlist playlist;

        Result(Playlist playlist) {
            this.playlist = playlist;
        }
    }

    public static final class Builder {
        private int ownerId;
        private int playlistId;
        private MusicTrack track;

        public Builder ownerId(int ownerId) {
            this.ownerId = ownerId;
            return this;
        }

        public Builder playlistId(int playlistId) {
            this.playlistId = playlistId;
            return this;
        }

        public Builder track(MusicTrack track) {
            this.track = track;
            return this;
        }

        public AudioAddToPlaylist build() {
            return new AudioAddToPlaylist(ownerId, playlistId, track);
        }
    }
}
