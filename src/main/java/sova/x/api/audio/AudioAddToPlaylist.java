/*
 * The Builder gathers an owner, a playlist id and tracks, and build() passes them to the private
 * constructor. The constructor joins the tracks' full ids into one comma-separated parameter. The
 * owner and playlist ids are also kept so that parse can always return a playlist, even when the
 * answer carries none.
 */
package sova.x.api.audio;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import com.vk.music.dto.Playlist;

import sova.api.ApiRequest2;
import sova.x.audio.MusicTrack;

/**
 * audio.addToPlaylist: adds tracks to a playlist; the result carries the playlist as it is afterwards and the
 * ids the added tracks got there ("audio_ids", in the order given; empty when the answer has none).
 */
public final class AudioAddToPlaylist extends ApiRequest2<AudioAddToPlaylist.Result> {
    /**
     * Kept only for parse, which needs them when the answer has no "playlist" object.
     */
    private final int ownerId;
    private final int playlistId;

    private AudioAddToPlaylist(int ownerId, int playlistId, List<MusicTrack> tracks) {
        super("audio.addToPlaylist");
        this.ownerId = ownerId;
        this.playlistId = playlistId;
        param("owner_id", ownerId);
        param("playlist_id", playlistId);
        // Commas go only between ids: tracks with full ids A and B give "A,B", and no tracks give
        // an empty string.
        StringBuilder ids = new StringBuilder();
        for (MusicTrack track : tracks) {
            if (ids.length() > 0) {
                ids.append(',');
            }
            ids.append(track.getFullId());
        }
        param("audio_ids", ids.toString());
    }

    @Override
    public Object parse(JSONObject response) throws Exception {
        final JSONObject r = response.getJSONObject("response");
        final JSONObject json = r.optJSONObject("playlist");
        Playlist playlist;
        if (json != null) {
            playlist = new Playlist(json);
        } else {
            playlist = new Playlist(null, ownerId, 0);
            playlist.id = playlistId;
        }
        final JSONArray added = r.optJSONArray("audio_ids");
        // Sized to the answer's array, or zero when it is missing; optInt reads a non-numeric
        // entry as 0.
        final int[] trackIds = new int[added == null ? 0 : added.length()];
        for (int i = 0; i < trackIds.length; i++) {
            trackIds[i] = added.optInt(i);
        }
        return new Result(playlist, trackIds);
    }

    public static final class Result {
        public final Playlist playlist;
        public final int[] trackIds;

        Result(Playlist playlist, int[] trackIds) {
            this.playlist = playlist;
            this.trackIds = trackIds;
        }
    }

    public static final class Builder {
        /**
         * Both ids stay 0 unless they are set before build().
         */
        private int ownerId;
        private int playlistId;
        private final List<MusicTrack> tracks = new ArrayList<>();

        public Builder ownerId(int ownerId) {
            this.ownerId = ownerId;
            return this;
        }

        public Builder playlistId(int playlistId) {
            this.playlistId = playlistId;
            return this;
        }

        /** Adds a track (call once per track). */
        public Builder track(MusicTrack track) {
            this.tracks.add(track);
            return this;
        }

        public AudioAddToPlaylist build() {
            return new AudioAddToPlaylist(ownerId, playlistId, tracks);
        }
    }
}
