/*
 * Combines the user's own audio model, built for the current session's uid, and the
 * recommendations model as children 0 and 1, and casts them back in the two tab getters. mode
 * starts at 1 when playlistFirst is set, otherwise at 0.
 */
package com.vk.music.model;

import android.support.annotation.NonNull;

import sova.x.auth.AuthSession;

public final class MusicTabsModel extends CompositeStatefulModel implements StatefulModel {
    private int mode;

    public MusicTabsModel(boolean playlistFirst) {
        super(new MusicModelImpl(AuthSession.getCurrent().getUid()), new RecommendedModelImpl());

        if (playlistFirst) {
            mode = 1;
        }
    }

    public final int getMode() {
        return mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    @NonNull
    public final AudioModel getAudioTab() {
        return (AudioModel) getChild(0);
    }

    @NonNull
    public final RecommendedModel getPlaylistTab() {
        return (RecommendedModel) getChild(1);
    }
}
