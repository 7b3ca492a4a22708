/*
 * Declares the player model. It exposes the current track and whether audio is playing, starts
 * playback of a track, a list or tracks similar to a given one, and tells PlayerListener observers
 * when playback plays, pauses or stops.
 */
package com.vk.music.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

import sova.x.audio.MusicTrack;
import sova.x.audio.player.AudioPlayerState;

/**
 * Модель, управляющая плеером и оповещающая своих наблюдателей о том, как он играет.
 */
public interface PlayerModel extends StatefulModel {

    /**
     * Observers are called on playback transitions reported by the player.
     */
    interface PlayerListener {

        void onStopped2();

        void onPaused();

        void onPlaying();
    }

    @Nullable
    MusicTrack getCurrentTrack();

    /**
     * @return играет ли аудиомодуль
     */
    boolean isPlaying();

    void play(@Nullable MusicTrack musicTrack,
              @Nullable List<MusicTrack> musicTracks,
              AudioPlayerState player);

    void playSimilar(@NonNull Context context,
                     @NonNull final MusicTrack musicTrack,
                     final AudioPlayerState player);

    void addListener(@NonNull PlayerListener playerListener);

    void removeListener(@NonNull PlayerListener playerListener);

}
