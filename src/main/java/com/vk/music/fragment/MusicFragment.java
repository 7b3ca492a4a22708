/*
 * Picks the screen from the arguments: no owner_id (read as 0) or the signed-in user's id gives
 * the tabbed own-music layout with a MusicTabsModel, and any other owner gets a single MusicView
 * over a MusicModelImpl for that owner, which also receives the title argument. Each branch pairs
 * its view with its model through a ModelComponent, the view taking model 0.
 */
package com.vk.music.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.vk.music.model.MusicModelImpl;
import com.vk.music.model.MusicTabsModel;
import com.vk.music.view.MusicTabsLayout;
import com.vk.music.view.MusicView;
import com.vk.navigation.FragmentLauncher;

import sova.x.auth.AuthSession;

/**
 * The music screen: the user's own music in tabs, or the music page of another owner.
 */
public class MusicFragment extends DelegatingFragment {

    @NonNull
    @Override
    protected FragmentComponent createDelegate() {
        // Without arguments an empty Bundle is used, so every lookup below falls back to its
        // default.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        final int ownerId = args.getInt("owner_id", 0);
        // 0 is both the default when no owner was set and what setOwnerId(0) stores, and both lead
        // to the current user's tabs.
        if (ownerId == 0 || AuthSession.isCurrentUser(ownerId)) {
            return new ModelComponent(new ModelComponent.ViewFactory() {
                @Override
                public View createView(ModelComponent c) {
                    return new MusicTabsLayout(getActivity(), c.<MusicTabsModel>getModel(0));
                }
            }, new MusicTabsModel(false));
        }
        return new ModelComponent(new ModelComponent.ViewFactory() {
            @Override
            public View createView(ModelComponent c) {
                return new MusicView(getActivity(), c.<MusicModelImpl>getModel(0));
            }
        }, new MusicModelImpl(ownerId, args.getString("title"), null, null));
    }

    /** Opens the music of an owner (the current user when none is set). */
    public static class Builder extends FragmentLauncher {
        public Builder() {
            super(MusicFragment.class);
        }

        public Builder setOwnerId(int ownerId) {
            args.putInt("owner_id", ownerId);
            return this;
        }

        /**
         * Writes the same key as setOwnerId, so a user id is stored as the owner id.
         */
        public Builder setUserId(int userId) {
            return setOwnerId(userId);
        }

        public Builder setRefer(String refer) {
            args.putString("refer", refer);
            return this;
        }
    }
}
