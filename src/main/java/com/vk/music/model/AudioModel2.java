package com.vk.music.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.music.dto.Playlist;

import java.util.List;

import sova.api.ViewAction;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.AudioPlayerState;

/**
 * Класс, объединяющий модели действий и плеера
 */
public interface AudioModel2 extends StatefulModel {

    /**
     * Листенер для получения обновлений от аудиомодели
     */
    interface AudioModelListener {

        void onQueueLoaded(@NonNull AudioModel2 view, @NonNull List<MusicTrack> list);

        void onQueueUpdated(@NonNull AudioModel2 view, @NonNull List<MusicTrack> list);

        /** The first page failed. */
        void onLoadError(@NonNull AudioModel2 view, @NonNull ViewAction viewAction);

        /** A later page failed. */
        void onLoadMoreError(@NonNull ViewAction error);

        /** Following (adding to the user's music) or unfollowing failed. */
        void onFollowError(@NonNull ViewAction error);

        /** Tracks could not be added to the playlist. */
        void onAttachError(@NonNull ViewAction error);

        /** Deleting the playlist failed. */
        void onDeleteError(@NonNull ViewAction error);

        void onPlaylistDeleted(@NonNull AudioModel2 view);

        /** The playlist and its first page are there: show them. */
        void onStarted();

        /** The playlist changed (added to the user's music elsewhere): show it again. */
        void onUpdated();

        /** The playlist was followed or unfollowed. */
        void onFollowChanged();


    }

    /**
     * Добавляет слушателя
     *
     * @param listener слушатель
     */
    void addListener(@NonNull AudioModelListener listener);

    /**
     * Удаляет слушателя
     *
     * @param listener слушатель
     */
    void removeListener(@NonNull AudioModelListener listener);

    void attach(@NonNull Context context);

    void detach(Context context);

    /** The playlist's owner. */
    int getOwnerId();

    int getPosition();

    @Nullable
    String getTitle();

    @Nullable
    Playlist getPlaylist();

    @Nullable
    String getSource();

    /**
     * @return очередь
     */
    @Nullable
    List<MusicTrack> getQueue();

    /**
     * The list passed in must not be null, although getQueue may return null.
     */
    void setQueue(@NonNull List<MusicTrack> list);

    boolean isShuffled();

    boolean isRepeating();

    boolean isLoading();

    boolean isPlaying();

    /**
     * getTrackActions and getPlayerModel never return null. The queue, title, playlist and source
     * getters may return null.
     */
    @NonNull
    PlayerController getTrackActions();

    AudioPlayerState getPlayer();

    @NonNull
    PlayerModel getPlayerModel();

    void pause();

    void next();

    void previous();

    void stop();

}
