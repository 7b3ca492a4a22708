package sova.x.audio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vk.core.util.AppContextHolder;
import com.vk.music.fragment.AudioPlayerFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sova.x.api.audio.AudioSetBroadcast;
import sova.x.audio.player.AudioPlayerState;
import sova.x.audio.player.PlaybackInfo;
import sova.x.audio.player.PlayerController;
import sova.x.audio.player.PlayerListener;
import sova.x.audio.player.PlayerState;
import sova.x.audio.player.PlayerTrack;
import sova.x.audio.player.SavedTrack;
import sova.x.audio.player.SavedTracks;

/**
 * The app's one music player, reached statically from every screen. Calls are made on the main
 * thread; listeners hear back there.
 */
public final class AudioFacade {
    /** Broadcast (under the app's data permission) when the player's queue changed. */
    public static final String ACTION_TRACKS_CHANGED = "sova.x.audio.TRACKS_CHANGED";
    private static final PlayerController player = new PlayerController();

    static {
        // Each new track goes to the status of the pages chosen for broadcasting.
        player.addListener(new PlayerListener.EmptyPlayerListener() {
            @Override
            public void onTrackChanged(PlaybackInfo info) {
                ArrayList<Integer> ids = getBroadcastIds();
                if (!ids.isEmpty() && info != null && info.getTrack() != null) {
                    new AudioSetBroadcast(info.getTrack(), ids).exec();
                }
            }

            @Override
            public void onQueueChanged(List<PlayerTrack> list) {
                if (AppContextHolder.appContext != null) {
                    AppContextHolder.appContext.sendBroadcast(new Intent(ACTION_TRACKS_CHANGED), "sova.x.permission.ACCESS_DATA");
                }
            }
        });
    }

    /** Someone who started a player service and hears when that service lets go of it. */
    public interface Client {
        void onServiceUnbound();
    }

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

    /** The tracks play after the rest of the queue. */
    public static void appendTracks(@NonNull Context context, @NonNull List<? extends MusicTrack> tracks) {
        player.append(tracks);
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

    private static SavedTracks savedTracks;

    /** The tracks saved on the device (the "saved tracks" playlist), newest first. */
    private static synchronized SavedTracks savedTracks() {
        if (savedTracks == null) {
            savedTracks = new SavedTracks(AppContextHolder.appContext);
        }
        return savedTracks;
    }

    @NonNull
    public static List<SavedTrack> getSavedTracks() {
        return savedTracks().getTracks();
    }

    /** Saves the tracks on the device; first: at the top of the saved list, else at its end. */
    public static void saveTracks(@NonNull List<? extends MusicTrack> tracks, boolean first) {
        savedTracks().save(tracks, first);
    }

    public static void removeSavedTracks(@NonNull String[] trackIds) {
        savedTracks().remove(trackIds);
    }

    /** Whether the track is saved on the device. */
    public static boolean canPlay(String trackId) {
        return savedTracks().contains(trackId);
    }

    /** The saved tracks are cut down to these ids (none: all are removed). */
    public static void prepareQueue(@NonNull String[] trackIds) {
        savedTracks().retain(trackIds);
    }

    @Nullable
    private static SharedPreferences prefs() {
        return AppContextHolder.appContext != null ? PreferenceManager.getDefaultSharedPreferences(AppContextHolder.appContext) : null;
    }

    /** The pages whose status shows the playing track: the user's id, communities as negative ids. */
    @NonNull
    public static ArrayList<Integer> getBroadcastIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        SharedPreferences prefs = prefs();
        String value = prefs != null ? prefs.getString("audio_broadcast_ids", "") : "";
        for (String id : TextUtils.split(value, ",")) {
            ids.add(Integer.parseInt(id));
        }
        return ids;
    }

    /**
     * Replaces the pages to broadcast to: they show the playing track from now on, the pages taken out
     * stop showing music.
     */
    public static void setBroadcastIds(@NonNull List<Integer> ids) {
        ArrayList<Integer> removed = getBroadcastIds();
        removed.removeAll(ids);
        SharedPreferences prefs = prefs();
        if (prefs != null) {
            prefs.edit().putString("audio_broadcast_ids", TextUtils.join(",", ids)).apply();
        }
        if (!removed.isEmpty()) {
            new AudioSetBroadcast(null, removed).exec();
        }
        PlayerTrack track = getCurrentTrack();
        if (!ids.isEmpty() && track != null) {
            new AudioSetBroadcast(track, ids).exec();
        }
    }

    public static boolean isBroadcastEnabled() {
        return !getBroadcastIds().isEmpty();
    }

    /** Opens the full-screen player (AudioPlayerFragment in its AudioPlayerActivity). */
    public static void openPlayer(@NonNull Context context) {
        new AudioPlayerFragment.AudioPlayerNavigator().go(context);
    }
}
