package com.vk.music.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.vk.music.dto.Playlist;
import com.vk.music.model.PlaylistModel;
import com.vk.music.view.PlaylistsView;
import com.vk.navigation.FragmentLauncher;

import sova.api.ApiRequest2;
import sova.x.api.audio.AudioGetPlaylists;
import sova.x.auth.AuthSession;
import sova.x.data.VKList;

/**
 * An owner's playlists (the current user's when none is set). In pick mode a tapped playlist goes
 * back to the caller as the result ("result") instead of opening.
 */
public class PlaylistsFragment extends DelegatingFragment {

    @NonNull
    @Override
    protected FragmentComponent createDelegate() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final int ownerId = args.getInt("owner_id", AuthSession.getCurrent().getUserId());
        PlaylistModel model = new PlaylistModel.Builder(new PlaylistModel.PlaylistLoader<VKList<Playlist>>() {
            @Override
            public ApiRequest2<VKList<Playlist>> load(int from, int count) {
                return new AudioGetPlaylists(ownerId, from, count);
            }
        })
                .setCacheable(args.getBoolean("pick"))
                .setEditable(AuthSession.isCurrentUser(ownerId))
                .build();
        final String ref = args.getString("refer");
        return new ModelComponent(new ModelComponent.ViewFactory() {
            @Override
            public View createView(ModelComponent c) {
                return new PlaylistsView(getActivity(), c.<PlaylistModel>getModel(0), ref);
            }
        }, model);
    }

    public static class Builder extends FragmentLauncher {
        public Builder() {
            super(PlaylistsFragment.class);
        }

        /** Pick a playlist for the caller (startActivityForResult with createIntent). */
        public Builder setPickMode(boolean pick) {
            args.putBoolean("pick", pick);
            return this;
        }

        /** How many tracks the owner has (the list's title shows the playlists; kept with the arguments). */
        public Builder setTrackCount(int count) {
            args.putInt("track_count", count);
            return this;
        }
    }
}
