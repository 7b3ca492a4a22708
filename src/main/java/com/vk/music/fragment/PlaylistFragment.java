/*
 * Works out which playlist to show from the arguments: a passed Playlist supplies owner, id and
 * type, and otherwise the owner_id and playlist_id ints are used. The access key comes from the
 * Playlist when it has one, else from the access_key argument. The presenter gets these values
 * together with the Playlist itself, which is null when the screen was opened by ids.
 */
package com.vk.music.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.vk.music.dto.Playlist;
import com.vk.music.model.PlaylistTracksPresenter;
import com.vk.music.view.PlaylistView;
import com.vk.navigation.FragmentLauncher;

/**
 * One playlist (or album) of an owner with its tracks; opened by a link (owner and album id with an
 * access key) or from a list with the playlist already known.
 */
public class PlaylistFragment extends DelegatingFragment {

    @NonNull
    @Override
    protected FragmentComponent createDelegate() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Playlist playlist = args.getParcelable("playlist");
        int ownerId = playlist != null ? playlist.ownerId : args.getInt("owner_id");
        int playlistId = playlist != null ? playlist.id : args.getInt("playlist_id");
        // Opened by ids the type cannot be read from the arguments, so TYPE_PLAYLIST is passed
        // even when the ids belong to an album.
        int type = playlist != null ? playlist.type : Playlist.TYPE_PLAYLIST;
        // A Playlist without its own key still picks up one set with setAccessKey, so a key given
        // together with the Playlist is not dropped.
        String accessKey = playlist != null && playlist.accessKey != null ? playlist.accessKey : args.getString("access_key");
        return new ModelComponent(new ModelComponent.ViewFactory() {
            @Override
            public View createView(ModelComponent c) {
                return new PlaylistView(getActivity(), c.<PlaylistTracksPresenter>getModel(0));
            }
        }, new PlaylistTracksPresenter(ownerId, playlistId, type, playlist, accessKey, null));
    }

    public static class Builder extends FragmentLauncher {
        public Builder(@NonNull Playlist playlist) {
            super(PlaylistFragment.class);
            args.putParcelable("playlist", playlist);
        }

        /** ref: the screen it is opened from (statistics). */
        public Builder(@NonNull Playlist playlist, @Nullable String ref) {
            this(playlist);
            args.putString("refer", ref);
        }

        public Builder(int ownerId, int playlistId) {
            super(PlaylistFragment.class);
            args.putInt("owner_id", ownerId);
            args.putInt("playlist_id", playlistId);
        }

        public Builder setAccessKey(@Nullable String accessKey) {
            args.putString("access_key", accessKey);
            return this;
        }
    }
}
