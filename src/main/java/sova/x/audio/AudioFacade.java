package sova.x.audio;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;

import sova.x.audio.player.AudioPlayerState;
import sova.x.audio.player.PlaybackInfo;
import sova.x.audio.player.PlayerController;
import sova.x.audio.player.PlayerListener;
import sova.x.audio.player.PlayerState;
import sova.x.audio.player.PlayerTrack;

/**
 * The app's one music player, reached statically from every screen. Calls are made on the main
 * thread; listeners hear back there.
 */
public final class AudioFacade {
    private static final PlayerController player = new PlayerController();

    private AudioFacade() {
    }

    /**
     * Adds a listener; with notifyNow it first hears the controller and the current state.
     */
    public static void addListener(@NonNull PlayerListener listener, boolean notifyNow) {
        player.addListener(listener);
        if (notifyNow) {
            listener.onControllerAttached(player);
            listener.onStateChanged(player.getState(), player.getPlaybackInfo());
        }
    }

    public static void removeListener(@NonNull PlayerListener listener) {
        player.removeListener(listener);
    }

    @NonNull
    public static PlayerController getPlayer() {
        return player;
    }

    @NonNull
    public static PlayerState getPlayerState() {
        return player.getState();
    }

    @NonNull
    public static PlaybackInfo getPlaybackInfo() {
        return player.getPlaybackInfo();
    }

    @Nullable
    public static PlayerTrack getCurrentTrack() {
        return player.getCurrentTrack();
    }

    public static int getCurrentIndex() {
        return player.getCurrentIndex();
    }

    public static int getTrackCount() {
        return player.getQueue().size();
    }

    @NonNull
    public static List<PlayerTrack> getQueue() {
        return player.getQueue();
    }

    /** The source the current queue was started from. */
    @NonNull
    public static AudioPlayerState getPlaybackSource() {
        return player.getSource();
    }

    @NonNull
    public static AudioPlayerState source() {
        return player.getSource();
    }

    public static void togglePlayPause() {
        player.togglePlayPause();
    }

    public static void togglePlayback() {
        player.togglePlayPause();
    }

    public static void play() {
        player.play();
    }

    public static void pause() {
        player.pause();
    }

    public static void stop() {
        player.stop();
    }

    public static void playNext() {
        player.nextTrack();
    }

    public static void nextTrack() {
        player.nextTrack();
    }

    public static void previousTrack() {
        player.previousTrack();
    }

    public static void playById(String trackId) {
        player.playById(trackId);
    }

    /** The tracks play after the current one. */
    public static void playNext(@NonNull Context context, @NonNull List<? extends MusicTrack> tracks) {
        player.insertNext(tracks);
    }

    public static void removeFromQueue(String trackId) {
        player.removeFromQueue(trackId);
    }

    public static void swapTracks(@NonNull PlayerTrack from, @NonNull PlayerTrack to) {
        player.swapTracks(from, to);
    }

    public static void onTrackRemoved(String id) {
        player.onTrackRemoved(id);
    }

    public static void seekTo(int percent) {
        player.seekTo(percent);
    }

    public static void toggleShuffle() {
        player.toggleShuffle();
    }

    public static void toggleRepeat() {
        player.toggleRepeat();
    }

    public static boolean isShuffled() {
        return player.isShuffled();
    }

    public static int getRepeatMode() {
        return player.getRepeatMode();
    }

    /**
     * Plays the list from index; clearShuffle turns shuffle off first.
     */
    public static void playList(@NonNull List<? extends MusicTrack> tracks, int index, @Nullable AudioPlayerState from, boolean clearShuffle) {
        player.playList(tracks, index, from, clearShuffle);
    }

    public static void playTracks(@NonNull List<? extends MusicTrack> tracks, int index, @Nullable AudioPlayerState from, boolean clearShuffle) {
        player.playList(tracks, index, from, clearShuffle);
    }

    public static void playTrack(@NonNull MusicTrack track, @Nullable AudioPlayerState from, boolean clearShuffle) {
        player.playList(Collections.singletonList(track), 0, from, clearShuffle);
    }
}
