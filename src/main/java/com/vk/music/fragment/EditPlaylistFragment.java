package com.vk.music.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.vk.music.dto.Playlist;
import com.vk.music.view.PlaylistEditView;
import com.vk.navigation.FragmentLauncher;

import java.util.ArrayList;
import java.util.List;

import sova.x.audio.MusicTrack;

/**
 * Creates a playlist (no playlist given) or edits one: its title, description and tracks (the
 * tracks loaded so far are handed over with the offset to load the rest from).
 */
public class EditPlaylistFragment extends DelegatingFragment {

    @NonNull
    @Override
    protected FragmentComponent createDelegate() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Playlist playlist = args.getParcelable("playlist");
        ArrayList<MusicTrack> tracks = args.getParcelableArrayList("tracks");
        return new ModelComponent(new ModelComponent.ViewFactory() {
            @Override
            public View createView(ModelComponent c) {
                return new PlaylistEditView(getActivity(), c.<EditPlaylistModel>getModel(0));
            }
        }, new EditPlaylistModel(playlist, args.getInt("offset"), tracks));
    }

    public static class Builder extends FragmentLauncher {
        public Builder() {
            super(EditPlaylistFragment.class);
        }

        public Builder setPlaylist(@Nullable Playlist playlist) {
            args.putParcelable("playlist", playlist);
            return this;
        }

        /** The playlist's tracks loaded so far; offset: where the rest starts. */
        public Builder setTracks(int offset, @Nullable List<MusicTrack> tracks) {
            args.putInt("offset", offset);
            args.putParcelableArrayList("tracks", tracks == null ? null : new ArrayList<>(tracks));
            return this;
        }
    }
}
