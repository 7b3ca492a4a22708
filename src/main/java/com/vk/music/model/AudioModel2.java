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

        void onTrackChanged(@NonNull AudioModel2 view, @NonNull ViewAction viewAction);

        void onPlaylistLoaded(@NonNull ViewAction viewAction);

        void onTrackError(@NonNull ViewAction error);

        void onRequestError(@NonNull ViewAction error);

        void onLoadError(@NonNull ViewAction error);

        void onAttached(@NonNull AudioModel2 view);

        void onStarted();

        void onStopped();

        void onCompleted();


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

    int getCurrentIndex();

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
