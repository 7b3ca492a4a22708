/*
 * Declares a stateful model for one music block. Callers register MusicBlockListener observers,
 * set a query, start loading with loadTracks and page with loadMore, then read the track lists,
 * groups and title. Results and failures arrive through the listener callbacks. It also exposes a
 * PlayerModel queue and a PlayerController.
 */
package com.vk.music.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import sova.api.Group;
import sova.api.ViewAction;
import sova.x.audio.MusicTrack;

public interface MusicBlockModel extends StatefulModel {
    interface MusicBlockListener {
        void onTracksLoaded(@NonNull MusicBlockModel model,
                            @NonNull List<MusicTrack> musicTracks,
                            @NonNull List<MusicTrack> musicTracks2);
        void onLoadError(@NonNull MusicBlockModel model, @NonNull ViewAction error);

        void onLoadStart();
        void onLoadFinish();
        void onError(@NonNull ViewAction error);
    }

    void addListener(@NonNull MusicBlockModel.MusicBlockListener l);

    void removeListener(@NonNull MusicBlockModel.MusicBlockListener l);

    /**
     * Each nullable list getter may return null, so callers must handle that case before using the
     * list.
     */
    @Nullable
    List<MusicTrack> getPlaylistTracks();

    @Nullable
    List<MusicTrack> getAllTracks();

    @NonNull
    String getTitle();

    @Nullable
    List<MusicTrack> getRecommendedTracks();

    @Nullable
    List<Group> getGroups();

    void setQuery(@NonNull String query);

    boolean isLoaded();

    boolean canLoadMore();

    void loadTracks();

    void loadMore();

    @NonNull
    PlayerModel getQueue();

    @NonNull
    PlayerController getState();

}
