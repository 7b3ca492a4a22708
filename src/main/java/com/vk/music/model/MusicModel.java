/*
 * Declares the contract for an editable track list with a title, subtitle and thumbnail. Listeners
 * hear about track and playlist changes, errors and retries. Tracks can be replaced, added,
 * removed or played, and loading and editing state can be queried. Saving and restoring state come
 * from StatefulModel.
 */
package com.vk.music.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.dto.music.Thumb;
import com.vk.music.dto.Playlist;

import java.util.Collection;
import java.util.List;

import sova.api.ViewAction;
import sova.x.audio.MusicTrack;

public interface MusicModel extends StatefulModel {

    /**
     * onTracksChanged passes the new track list, and onRetry and onError both pass a ViewAction.
     */
    public static interface MusicModelListener {
        void onTracksChanged(@NonNull MusicModel musicModel, @NonNull List<MusicTrack> list);

        void onPlaylistChanged(@NonNull MusicModel musicModel, @NonNull Playlist playlist);

        void onError(@NonNull ViewAction viewAction);

        void onRetry(@NonNull ViewAction viewAction);
    }

    void addListener(@NonNull MusicModelListener musicModelListener);

    boolean addTrack(@NonNull MusicTrack musicTrack);

    @NonNull
    Collection<MusicTrack> getAllTracks();

    @NonNull
    String getSubtitle();

    @Nullable
    Thumb getThumb();

    @NonNull
    String getTitle();

    @NonNull
    Collection<MusicTrack> getVisibleTracks();

    boolean isEditing();

    boolean isLoading();

    void playTrack(@NonNull MusicTrack musicTrack);

    void refresh();

    void removeListener(@NonNull MusicModelListener musicModelListener);

    boolean removeTrack(@NonNull MusicTrack musicTrack);

    void reset();

    void setRange(int i, int i2);

    void setTitle(@NonNull String str);

    void setSubtitle(@NonNull String str);

    void setTracks(@NonNull List<MusicTrack> list);

    @Nullable
    List<MusicTrack> getTracks();
}
