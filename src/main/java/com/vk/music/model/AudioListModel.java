/*
 * Holds the results of one audio search query: a track list, its split into the signed-in user's
 * tracks and everyone else's, a group list, and the listeners told when loads end. loadTracks and
 * loadMore both go through loadPage, which runs at most one AudioSearch at a time and hands the
 * result to a TrackLoadCallback that writes back into this model's package-visible fields. The
 * split lists are built lazily from tracks and reset to null by each new page. Changing the query
 * cancels the request, empties the lists and notifies listeners.
 */
package com.vk.music.model;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vk.core.util.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

import sova.api.ApiRequest2;
import sova.api.Group;
import sova.x.api.audio.AudioSearch;
import sova.x.audio.MusicTrack;
import sova.x.auth.AuthSession;

final class AudioListModel extends ObservableModel<MusicBlockModel.MusicBlockListener> implements MusicBlockModel {

    /**
     * loaded turns true after the first successful page; full turns true when a page returns fewer
     * than 100 tracks, and canLoadMore reports its inverse.
     */
    boolean loaded, full;
    private ArrayList<Group> communities;
    /**
     * localTracks and globalTracks are a partition of tracks by owner; null means they must be
     * rebuilt from tracks on next access.
     */
    ArrayList<MusicTrack> tracks, localTracks, globalTracks;
    /**
     * Non-null while a search runs; loadPage refuses to start another, and the callback clears it
     * on success and on error.
     */
    ApiRequest2 searchRequest;
    private String query;
    private final int mode;
    /** Search by the artist's name only (the search screen's artist mode). */
    boolean performerOnly;

    /**
     * Player sections returned by getQueue and getState; StateHelper saves, restores, pauses and
     * resumes them together with this model.
     */
    private final PlayerModel firstSection;
    private final PlayerController secondSection;

    AudioListModel(@NonNull String query, int mode) {
        this.query = query;
        this.mode = mode;
        firstSection = new PlayerModelImpl();
        secondSection = new PlayerHelperImpl();
    }

    @Override
    public final void addListener(@NonNull MusicBlockListener listener) {
        addObserver(listener);
    }

    @Override
    public final void removeListener(@NonNull MusicBlockListener listener) {
        removeObserver(listener);
    }

    @Override
    public final void restoreState(@NonNull Bundle state) {
        // tracks itself is not part of the saved Bundle, so after a restore getAllTracks returns
        // null while the split lists may hold data.
        loaded = state.getBoolean("loaded");
        full = state.getBoolean("full");

        communities = state.getParcelableArrayList("communities");
        localTracks = state.getParcelableArrayList("local");
        globalTracks = state.getParcelableArrayList("global");
        StateHelper.restoreStates(state, firstSection, secondSection);
    }

    @Override
    @NonNull
    public final Bundle saveState() {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("loaded", loaded);
        bundle.putBoolean("full", full);

        bundle.putParcelableArrayList("communities", communities);
        bundle.putParcelableArrayList("local", localTracks);
        bundle.putParcelableArrayList("global", globalTracks);
        StateHelper.saveStates(bundle, firstSection, secondSection);
        return bundle;
    }

    @Override
    public final void onPause() {
        super.onPause();
        StateHelper.pauseAll(firstSection, secondSection);
    }

    @Override
    public final void onResume() {
        // The pending search is cancelled and forgotten so the next loadPage can start a new one;
        // setQuery relies on this.
        if (searchRequest != null) {
            searchRequest.cancel();
            searchRequest = null;
        }
        StateHelper.resumeAll(firstSection, secondSection);
    }

    @Override
    @NonNull
    public final String getTitle() {
        return query;
    }

    @Override
    public final void setQuery(@NonNull String query) {
        if (!TextUtils.equals(query, this.query)) {
            onResume();//cancel requests

            this.query = query;

            // Lists are emptied in place rather than nulled, so the split lists stay empty and are
            // not rebuilt until a new page resets them.
            if (communities != null) communities.clear();
            if (tracks != null) tracks.clear();
            if (localTracks != null) localTracks.clear();
            if (globalTracks != null) globalTracks.clear();

            loaded = false;
            full = false;

            notifyObservers(new ObservableModel.Notifier<MusicBlockListener>() {
                @Override
                public final void notifyObserver(MusicBlockListener l) {
                    l.onLoadFinish();
                }
            });
        }
    }

    @Override
    @Nullable
    public final List<Group> getGroups() {
        return communities;
    }

    @Override
    @Nullable
    public final List<MusicTrack> getAllTracks() {
        return tracks;
    }

    @Override
    @Nullable
    public final List<MusicTrack> getPlaylistTracks() {
        // If tracks is also null, fillSplitLists changes nothing and null is returned.
        if (localTracks == null) fillSplitLists();
        return localTracks;
    }

    @Override
    @Nullable
    public final List<MusicTrack> getRecommendedTracks() {
        if (globalTracks == null) fillSplitLists();
        return globalTracks;
    }

    private void fillSplitLists() {
        if (tracks != null) {
            localTracks = new ArrayList<>();
            globalTracks = new ArrayList<>();
            partitionTracks(tracks, localTracks, globalTracks);
        }
    }

    /**
     * Keeps the source order within each output list; static so TrackLoadCallback can split a
     * single new page.
     */
    static void partitionTracks(@NonNull List<MusicTrack> tracks, @NonNull List<MusicTrack> localTracks, @NonNull List<MusicTrack> globalTracks) {
        for (MusicTrack track : tracks) {
            if (AuthSession.isCurrentUser(track.ownerId)) localTracks.add(track);
            else globalTracks.add(track);
        }
    }

    @Override
    public final boolean isLoaded() {
        return loaded;
    }

    @Override
    public final boolean canLoadMore() {
        return !full;
    }

    @Override
    public final void loadTracks() {
        // A reload from offset 0 asks for at least 100 items so nothing already shown is lost: 250
        // loaded asks for 250, 40 loaded asks for 100.
        final int count = CollectionUtils.sizeOf(tracks);
        loadPage(0, count < 100 ? 100 : count);
    }

    @Override
    public final void loadMore() {
        // Continues after the last loaded track, e.g. 100 loaded gives offset 100, count 100.
        loadPage(CollectionUtils.sizeOf(tracks), 100);
    }

    @Override
    @NonNull
    public final PlayerModel getQueue() {
        return firstSection;
    }

    @Override
    @NonNull
    public final PlayerController getState() {
        return secondSection;
    }

    private void loadPage(final int offset, final int count) {
        // A call while a search runs is dropped, not queued.
        if (searchRequest != null) return;

        // The second argument is whether mode equals 2; the callback keeps offset to tell a first
        // page from an appended one.
        searchRequest = new AudioSearch(query, mode == 2, offset, count).setPerformerOnly(performerOnly).setCallback(new TrackLoadCallback(this, offset)).exec();
    }
}
