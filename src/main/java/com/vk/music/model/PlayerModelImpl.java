/*
 * Connects the shared player behind AudioFacade to PlayerModel observers. It registers itself as a
 * player listener when it is built and again in onResume. It follows the current track through
 * PLAYING, PAUSED, IDLE and STOPPED state changes and turns these into onPlaying, onPaused and
 * onStopped2 notifications posted to the main thread. Playback requests go straight to
 * AudioFacade, and similar tracks are fetched with AudioGetRecommendations and then played as a
 * list.
 */
package com.vk.music.model;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.util.ToastUtils;

import java.util.List;

import sova.x.R;
import sova.api.ApiCallback2;
import sova.x.api.audio.AudioGetRecommendations;
import sova.x.audio.AudioFacade;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.PlayerController;
import sova.x.audio.player.AudioPlayerState;
import sova.x.audio.player.PlaybackInfo;
import sova.x.audio.player.PlayerState;
import sova.x.audio.player.PlayerTrack;
import sova.x.data.VKList;

/**
 * Реализация модели плеера
 */
public final class PlayerModelImpl extends ObservableModel<PlayerModel.PlayerListener> implements PlayerModel, sova.x.audio.player.PlayerListener {

    /**
     * Set from the player's playback info on PLAYING and PAUSED, cleared on IDLE and on STOPPED,
     * and saved under "playingTrack".
     */
    private MusicTrack currentTrack;

    @Override
    public final void addListener(@NonNull PlayerModel.PlayerListener playerListener) {
        super.addObserver(playerListener);
    }

    @Override
    public final void removeListener(@NonNull PlayerModel.PlayerListener playerListener) {
        super.removeObserver(playerListener);
    }

    public PlayerModelImpl() {
        // Registers for player state changes as soon as the object is built. onResume renews this
        // registration.
        AudioFacade.addListener(this, true);
    }

    /**
     * Восстанавливает состояние контроллера
     */
    @Override
    public final void restoreState(@NonNull Bundle state) {
        currentTrack = state.getParcelable("playingTrack");
    }

    /**
     * Отдает текущее состояние контроллера, чтобы восстановить в следующий раз
     */
    @Override
    @NonNull
    public final Bundle saveState() {
        Bundle state = new Bundle();

        state.putParcelable("playingTrack", currentTrack);

        return state;
    }

    @Override
    public final void onResume() {
        // Removes the registration made in the constructor or in an earlier resume before adding
        // it again.
        AudioFacade.removeListener(this);
        AudioFacade.addListener(this, true);
    }

    @Override
    @Nullable
    public final MusicTrack getCurrentTrack() {
        return currentTrack;
    }

    @Override
    public final void play(@Nullable MusicTrack musicTrack,
                           @Nullable List<MusicTrack> musicTracks,
                           AudioPlayerState player) {
        // A track equal to the one AudioFacade is currently playing toggles playback instead of
        // restarting it; in that case the list is ignored.
        if (musicTrack != null && musicTrack.equals(AudioFacade.getCurrentTrack())) {
            AudioFacade.togglePlayback();
            return;
        }

        // indexOf compares with equals, so index is -1 when the list is null or does not contain
        // the track. Track B in [A, B, C] gives index 1 and plays the list from B. B with a null
        // list plays B alone. Null with [A, B] plays from A. Null with a null or empty list does
        // nothing.
        final int index = musicTracks == null ? -1 : musicTracks.indexOf(musicTrack);

        if (index >= 0) {
            //трек найден в списке — воспроизводим список с его позиции
            AudioFacade.playList(musicTracks, index, player, false);
        } else if (musicTrack != null) {
            //пользователь хочет воспроизвести что-то конкретное
            AudioFacade.playTrack(musicTrack, player, false);
        } else if (musicTracks != null && !musicTracks.isEmpty()) {
            //пользователь хочет воспроизвести список
            AudioFacade.playList(musicTracks, 0, player, false);
        }
    }

    @Override
    public final boolean isPlaying() {
        // Asks AudioFacade's player directly rather than looking at currentTrack.
        return AudioFacade.getPlayer().isPlaying();
    }

    /**
     * Воспроизводит похожие композиции
     */
    @Override
    public final void playSimilar(@NonNull Context context,
                                  @NonNull final MusicTrack target,
                                  final AudioPlayerState player) {
        // A non-empty reply is played as a list through play(null, tracks, player). A null or
        // empty reply shows a toast instead.
        new AudioGetRecommendations(100, target.getId())
                .setCallback(new ApiCallback2(context) {
                    @Override
                    public final void onResult(Object result) {
                        final VKList tracks = (VKList) result;

                        if (tracks != null && tracks.size() > 0) {
                            // With a null track, play skips the toggle check and, unless the list
                            // holds a null entry, starts the list at position 0.
                            PlayerModelImpl.this.play(null, tracks, player);
                        } else {
                            ToastUtils.showToast(R.string.music_toast_similar_tracks_not_found);
                        }
                    }
                })
                .exec();
    }

    @Override
    public final void onStateChanged(PlayerState state, PlaybackInfo playbackInfo) {
        switch (state) {
            case PLAYING:
                // currentTrack follows whatever track the player reports in playbackInfo.
                currentTrack = playbackInfo.getTrack();
                notifyObservers(new ObservableModel.Notifier<PlayerListener>() {

                    @Override
                    public void notifyObserver(PlayerListener playerListener) {
                        playerListener.onPlaying();
                    }
                });
                break;
            case PAUSED:
                currentTrack = playbackInfo.getTrack();
                notifyObservers(new ObservableModel.Notifier<PlayerListener>() {

                    @Override
                    public void notifyObserver(PlayerListener playerControllerListener) {
                        playerControllerListener.onPaused();
                    }
                });
                break;
            case IDLE:
                // IDLE clears the track without notifying observers.
                currentTrack = null;
                break;
            case STOPPED:
                // onStopped2 is sent only when a track was known. A STOPPED that follows IDLE, or
                // a repeated STOPPED, therefore notifies nobody.
                if (currentTrack != null) {
                    currentTrack = null;
                    notifyObservers(new Notifier<PlayerListener>() {

                        @Override
                        public void notifyObserver(PlayerListener playerListener) {
                            playerListener.onStopped2();
                        }
                    });
                }
                break;
        }
    }

    @Override
    public final void onControllerAttached(PlayerController playerController) {}

    @Override
    public final void onTrackChanged(PlaybackInfo playbackInfo) {}

    @Override
    public final void onTrackEnded(PlaybackInfo playbackInfo) {}

    @Override
    public final void onQueueChanged(List<PlayerTrack> playerTracks) {}


}
