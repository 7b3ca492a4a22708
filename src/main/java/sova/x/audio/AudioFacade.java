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

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import sova.x.api.audio.AudioSetBroadcast;
import sova.x.audio.player.AudioPlayerState;
import sova.x.audio.player.PlaybackInfo;
import sova.x.audio.player.PlayerController;
import sova.x.audio.player.PlayerListener;
import sova.x.audio.player.PlayerServiceClient;
import sova.x.audio.player.PlayerServiceListener;
import sova.x.audio.player.PlayerState;
import sova.x.audio.player.PlayerTrack;
import sova.x.audio.player.SavedTrack;
import sova.x.audio.player.SavedTracks;

/**
 * The app's one music player, reached statically from every screen: it binds to PlayerService (PlayerServiceClient)
 * on first use and hands each call to the service's PlayerController; calls made before the service is connected
 * run once it is. Calls are made on the main thread; listeners hear back there.
 */
public final class AudioFacade {
    /** Broadcast (under the app's data permission) when the player's queue changed. */
    public static final String ACTION_TRACKS_CHANGED = "sova.x.audio.TRACKS_CHANGED";
    private static final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    private static final List<Consumer<PlayerController>> pending = new ArrayList<>();
    private static PlayerServiceClient client;
    /** The application the client is bound in. */
    private static Context boundTo;

    /** Hears the service's controller and hands what it says to the facade's listeners. */
    private static final PlayerServiceListener relay = new PlayerServiceListener() {
        @Override
        public void onConnected() {
            PlayerController controller = client.getController();
            List<Consumer<PlayerController>> calls = new ArrayList<>(pending);
            pending.clear();
            for (Consumer<PlayerController> call : calls) {
                call.accept(controller);
            }
            for (PlayerListener l : listeners) {
                l.onControllerAttached(controller);
            }
        }

        @Override
        public void onUnbound() {
            client = null;
        }

        @Override
        public void onStateChanged(PlayerState state, PlaybackInfo info) {
            for (PlayerListener l : listeners) {
                l.onStateChanged(state, info);
            }
        }

        @Override
        public void onControllerAttached(PlayerController controller) {
            for (PlayerListener l : listeners) {
                l.onControllerAttached(controller);
            }
        }

        @Override
        public void onTrackChanged(PlaybackInfo info) {
            for (PlayerListener l : listeners) {
                l.onTrackChanged(info);
            }
        }

        @Override
        public void onQueueChanged(List<PlayerTrack> queue) {
            for (PlayerListener l : listeners) {
                l.onQueueChanged(queue);
            }
        }

        @Override
        public void onTrackEnded(PlaybackInfo info) {
            for (PlayerListener l : listeners) {
                l.onTrackEnded(info);
            }
        }
    };

    static {
        // Each new track goes to the status of the pages chosen for broadcasting.
        listeners.add(new PlayerListener.EmptyPlayerListener() {
            @Override
            public void onTrackChanged(PlaybackInfo info) {
                ArrayList<Integer> ids = getBroadcastIds();
                if (!ids.isEmpty() && info != null && info.getTrack() != null && info.getPosition() == 0) {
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

    /** The service's controller, or null while the service is not connected yet (binding to it on first use). */
    @Nullable
    private static PlayerController controller() {
        if ((client == null || boundTo != AppContextHolder.appContext) && AppContextHolder.appContext != null) {
            boundTo = AppContextHolder.appContext;
            client = new PlayerServiceClient(relay);
            client.bind(boundTo);
        }
        return client == null ? null : client.getController();
    }

    /** Runs the call on the controller now, or once the service is connected. */
    private static void run(Consumer<PlayerController> call) {
        PlayerController controller = controller();
        if (controller != null) {
            call.accept(controller);
        } else {
            pending.add(call);
        }
    }

    /**
     * Adds a listener; with notifyNow it first hears the controller and the current state.
     */
    public static void addListener(@NonNull PlayerListener listener, boolean notifyNow) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        if (notifyNow) {
            PlayerController controller = controller();
            if (controller != null) {
                listener.onControllerAttached(controller);
            }
            listener.onStateChanged(getPlayerState(), getPlaybackInfo());
        }
    }

    public static void removeListener(@NonNull PlayerListener listener) {
        listeners.remove(listener);
    }

    /** What the player is doing now (IDLE while the service is not connected yet). */
    @NonNull
    public static PlayerState getPlayer() {
        return getPlayerState();
    }

    @NonNull
    public static PlayerState getPlayerState() {
        PlayerController c = controller();
        return c == null ? PlayerState.IDLE : c.getPlayerState();
    }

    @NonNull
    public static PlaybackInfo getPlaybackInfo() {
        PlayerController c = controller();
        return c == null ? new PlaybackInfo(null, 0, 0, 0) : c.getPlaybackInfo();
    }

    @Nullable
    public static PlayerTrack getCurrentTrack() {
        PlayerController c = controller();
        return c == null ? null : c.getCurrentTrack();
    }

    public static int getCurrentIndex() {
        PlayerController c = controller();
        return c == null ? -1 : c.getCurrentIndex();
    }

    public static int getTrackCount() {
        return getQueue().size();
    }

    @NonNull
    public static List<PlayerTrack> getQueue() {
        PlayerController c = controller();
        return c == null ? new ArrayList<PlayerTrack>() : c.getQueue();
    }

    /** The source the current queue was started from. */
    @NonNull
    public static AudioPlayerState getPlaybackSource() {
        PlayerController c = controller();
        return c == null ? AudioPlayerState.EMPTY : c.getSource();
    }

    @NonNull
    public static AudioPlayerState source() {
        return getPlaybackSource();
    }

    public static void togglePlayPause() {
        run(PlayerController::togglePlayback);
    }

    public static void togglePlayback() {
        run(PlayerController::togglePlayback);
    }

    public static void play() {
        run(PlayerController::play);
    }

    public static void pause() {
        run(PlayerController::pause);
    }

    public static void stop() {
        run(PlayerController::stop);
    }

    public static void playNext() {
        run(PlayerController::next);
    }

    public static void nextTrack() {
        run(PlayerController::next);
    }

    public static void previousTrack() {
        run(PlayerController::previous);
    }

    public static void playById(String trackId) {
        run(c -> c.playById(trackId));
    }

    /** The tracks play after the rest of the queue. */
    public static void appendTracks(@NonNull Context context, @NonNull List<? extends MusicTrack> tracks) {
        run(c -> c.append(tracks));
    }

    /** The tracks play after the current one. */
    public static void playNext(@NonNull Context context, @NonNull List<? extends MusicTrack> tracks) {
        run(c -> c.insertNext(tracks));
    }

    public static void removeFromQueue(String trackId) {
        run(c -> c.removeFromQueue(trackId));
    }

    public static void swapTracks(@NonNull PlayerTrack from, @NonNull PlayerTrack to) {
        run(c -> c.swapTracks(from, to));
    }

    public static void onTrackRemoved(String id) {
        run(c -> c.onTrackRemoved(id));
    }

    /** Seeks to a percentage of the track. */
    public static void seekTo(int percent) {
        run(c -> c.seekTo((int) ((long) c.getPlaybackInfo().getDuration() * percent / 100)));
    }

    public static void toggleShuffle() {
        run(PlayerController::toggleShuffle);
    }

    public static void toggleRepeat() {
        run(PlayerController::toggleRepeat);
    }

    public static boolean isShuffled() {
        PlayerController c = controller();
        return c != null && c.isShuffled();
    }

    public static int getRepeatMode() {
        PlayerController c = controller();
        return c == null ? PlayerController.REPEAT_NONE : c.getRepeatMode();
    }

    /**
     * Plays the list from index; clearShuffle turns shuffle off first.
     */
    public static void playList(@NonNull List<? extends MusicTrack> tracks, int index, @Nullable AudioPlayerState from, boolean clearShuffle) {
        run(c -> c.playList(tracks, index, from, clearShuffle));
    }

    public static void playTracks(@NonNull List<? extends MusicTrack> tracks, int index, @Nullable AudioPlayerState from, boolean clearShuffle) {
        playList(tracks, index, from, clearShuffle);
    }

    public static void playTrack(@NonNull MusicTrack track, @Nullable AudioPlayerState from, boolean clearShuffle) {
        playList(Collections.singletonList(track), 0, from, clearShuffle);
    }

    /** The tracks saved on the device (the "saved tracks" playlist), newest first. */
    private static SavedTracks savedTracks() {
        return SavedTracks.get(AppContextHolder.appContext);
    }

    /** The file that caches the audio of the track with this full id (the player's caching data sources fill it). */
    @NonNull
    public static File getCacheFile(@NonNull String mid) {
        return new File(new File(AppContextHolder.appContext.getCacheDir(), "audio"), mid);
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
