/*
 * Declares the contract for a track-list screen model. Listeners receive load, append, error and
 * playlist events. Data is paged through reload, loadMore and hasMore, playback is reached through
 * getTrackModel and getPlaylistModel, and save, restore, pause and resume come from StatefulModel.
 */
package com.vk.music.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.music.dto.Playlist;

import java.util.List;

import sova.api.ViewAction;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.AudioPlayerState;
import sova.x.data.UserNotification;

public interface AudioModel extends StatefulModel {

    /**
     * AudioCatalogModel fires onDataChanged for offset-0 results and onTracksAppended for later
     * pages. It also fires onLoadFailed for a failed first page and onError for a failed later
     * page.
     */
    public static interface AudioModelListener {
        void onDataChanged(@NonNull AudioModel audioModel);

        void onLoadFailed(@NonNull AudioModel audioModel, @NonNull ViewAction viewAction);

        void onTracksAppended(@NonNull AudioModel audioModel, @NonNull List<MusicTrack> list);

        void onError(@NonNull ViewAction viewAction);

        void onPlaylistAdded(@NonNull Playlist playlist);

        void onPlaylistRemoved(@NonNull Playlist playlist);

        void onPlaylistUpdated(@NonNull Playlist playlist);
    }

    void addListener(@NonNull AudioModelListener audioModelListener);

    /**
     * AudioCatalogModel returns the message of its latest failed load here.
     */
    @Nullable
    String getNextFrom();

    @NonNull
    Playlist resolvePlaylist(@NonNull Playlist playlist);

    void playAll(@NonNull Context context);

    @Nullable
    List<UserNotification> getNotifications();

    @NonNull
    List<Playlist> getPlaylists();

    @NonNull
    PlayerController getPlaylistModel();

    AudioPlayerState getPlayer();

    @NonNull
    PlayerModel getTrackModel();

    String getSubtitle();

    boolean isSearchAvailable();

    int getTrackCount();

    @Nullable
    List<MusicTrack> getTracks();

    boolean hasMore();

    boolean isEditable();

    boolean isShuffleable();

    void loadMore();

    void reload();

    void removeListener(@NonNull AudioModelListener audioModelListener);

    @Nullable
    String getTitle();

    /** The error of the last failed load, null once a load succeeds. */
    @Nullable
    ViewAction getError();
}
