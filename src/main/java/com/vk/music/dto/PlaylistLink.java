/*
 * Holds an unchangeable owner-and-id reference to a playlist with an optional access key, built
 * directly, from API JSON, or from a Serializer stream.
 */
package com.vk.music.dto;

import android.support.annotation.Nullable;

import com.vk.core.serialize.Serializer;

import org.json.JSONObject;

/**
 * Points at a playlist by owner and id: the playlist a followed copy came from, or the one a
 * link request resolved.
 */
public final class PlaylistLink extends Serializer.StreamParcelableAdapter {

    public final int playlistId;
    public final int ownerId;
    @Nullable public final String accessKey;

    public PlaylistLink(int playlistId, int ownerId) {
        this(playlistId, ownerId, null);
    }

    public PlaylistLink(int playlistId, int ownerId, @Nullable String accessKey) {
        this.playlistId = playlistId;
        this.ownerId = ownerId;
        this.accessKey = accessKey;
    }

    public PlaylistLink(JSONObject json) {
        // The id comes from playlist_id, else from id, else 0; a missing access_key gives null.
        this(json.optInt("playlist_id", json.optInt("id")), json.optInt("owner_id"), json.optString("access_key", null));
    }

    @Override
    public void serializeTo(Serializer s) {
        s.writeInt(playlistId);
        s.writeInt(ownerId);
        s.writeString(accessKey);
    }

    public static final Serializer.Creator<PlaylistLink> CREATOR = new Serializer.CreatorAdapter<PlaylistLink>() {
        @Override
        public PlaylistLink createFromSerializer(Serializer s) {
            // Java evaluates arguments left to right, so the three reads follow the write order of
            // serializeTo: playlistId, ownerId, accessKey.
            return new PlaylistLink(s.readInt(), s.readInt(), s.readString());
        }

        @Override
        public PlaylistLink[] newArray(int size) {
            return new PlaylistLink[size];
        }
    };
}
