package sova.media;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;

import com.vk.core.util.AppContextHolder;
import com.vk.media.player.PlayerBase;
import com.vk.media.player.PlayerEvents;

import java.util.LinkedHashMap;
import java.util.Map;

import sova.api.VideoFile;

/**
 * The video players in use, handed to the videos that play; a video hears its player's events.
 * One player per video key; at most MAX_PLAYERS at once (the oldest is released first). Player
 * calls run in order on one player thread.
 */
public final class PlayerPool {
    private static final int MAX_PLAYERS = 3;
    private static final Map<Integer, Entry> players = new LinkedHashMap<>();
    private static Handler playerThread;

    private PlayerPool() {
    }

    public static synchronized void runOnPlayerThread(@NonNull Runnable r) {
        if (playerThread == null) {
            HandlerThread thread = new HandlerThread("video-player");
            thread.start();
            playerThread = new Handler(thread.getLooper());
        }
        playerThread.post(r);
    }

    /**
     * A player for the video under key, playing url (the quality level it stands for) from
     * position (ms). A key that holds a player of the same url keeps it; the listener gets the
     * player at once (onPlayerAcquired) and its events after.
     */
    public static void acquire(VideoFile video, int key, String url, int quality, boolean preferCache, boolean preferStream,
                               String source, final long position, @NonNull Listener listener) {
        Entry entry;
        Entry evicted = null;
        synchronized (PlayerPool.class) {
            entry = players.get(key);
            if (entry != null && entry.url.equals(url)) {
                entry.listener = listener;
                listener.onPlayerAcquired(entry.player);
                return;
            }
            if (entry != null) {
                players.remove(key);
                evicted = entry;
            } else if (players.size() >= MAX_PLAYERS) {
                evicted = players.remove(players.keySet().iterator().next());
            }
            PlayerBase.VideoSource videoSource = new PlayerBase.VideoSource();
            videoSource.videoId = video.id;
            videoSource.ownerId = video.ownerId;
            videoSource.width = video.width;
            videoSource.height = video.height;
            videoSource.duration = video.duration;
            videoSource.hlsUrl = video.hls;
            videoSource.dashUrl = video.dashUrl;
            videoSource.live = video.isLive();
            videoSource.looping = video.repeat;
            entry = new Entry(new ExoVideoPlayer(AppContextHolder.appContext, videoSource), url, quality, listener);
            players.put(key, entry);
        }
        if (evicted != null) {
            evicted.listener.onPlayerReleased(evicted.player, 1);
            stop(evicted);
        }
        listener.onPlayerAcquired(entry.player);
        final Entry started = entry;
        final boolean cache = preferCache;
        final boolean stream = preferStream;
        runOnPlayerThread(new Runnable() {
            @Override
            public void run() {
                started.player.prepare(started.url, started.quality, cache, stream, position);
            }
        });
    }

    /** Lets go of the player of the video under key: it stops and its listener hears it detach. */
    public static void release(VideoFile video, int key) {
        Entry entry;
        synchronized (PlayerPool.class) {
            entry = players.remove(key);
        }
        if (entry != null) {
            stop(entry);
        }
    }

    private static void stop(final Entry entry) {
        runOnPlayerThread(new Runnable() {
            @Override
            public void run() {
                entry.player.stop();
            }
        });
    }

    /** A player in use and who hears it; the player's events become the listener's. */
    private static final class Entry implements PlayerEvents.PlayerListener {
        final PlayerBase player;
        final String url;
        final int quality;
        volatile Listener listener;

        Entry(PlayerBase player, String url, int quality, Listener listener) {
            this.player = player;
            this.url = url;
            this.quality = quality;
            this.listener = listener;
            player.addListener(this);
        }

        @Override
        public void onStarted(@NonNull PlayerBase base) {
            listener.onPlayerPrepared(base, quality, base.getDuration());
            listener.onPlayerReady(base);
        }

        @Override
        public void onStopped(@NonNull PlayerBase base) {
        }

        @Override
        public void onSeeked(@NonNull PlayerBase base, int position) {
            listener.onPlayerTimeUpdate(base, position, base.getDuration());
        }

        @Override
        public void onProgress(@NonNull PlayerBase base, int position, int duration) {
            listener.onPlayerProgress(base, position);
        }

        @Override
        public void onBuffering(@NonNull PlayerBase base, int percent) {
            listener.onPlayerPositionChanged(base, percent);
        }

        @Override
        public void onCompleted(@NonNull PlayerBase base) {
            listener.onPlayerCompleted(base);
        }

        /** An error ends the player: -1 a network error, 1 a file that cannot be played. */
        @Override
        public void onError(@NonNull PlayerBase base, int code) {
            synchronized (PlayerPool.class) {
                players.values().remove(this);
            }
            listener.onPlayerReleased(base, code);
            stop(this);
        }

        @Override
        public void onDestroyed(@NonNull PlayerBase base) {
            listener.onPlayerDetached(base);
        }

        @Override
        public void onSizeChanged(@NonNull PlayerBase base, int width, int height) {
        }
    }

    /** Events of the player a video holds. */
    public interface Listener {
        void onPlayerPrepared(PlayerBase player, int index, int duration);

        void onPlayerReady(PlayerBase base);

        void onPlayerTimeUpdate(PlayerBase base, int position, int duration);

        void onPlayerCompleted(PlayerBase base);

        void onPlayerProgress(PlayerBase base, int position);

        void onPlayerPositionChanged(PlayerBase base, int currentPosition);

        void onPlayerPaused(PlayerBase base);

        void onPlayerReleased(PlayerBase base, int flags);

        void onPlayerMuted(PlayerBase base);

        void onPlayerAcquired(@NonNull PlayerBase base);

        void onPlayerDetached(@NonNull PlayerBase base);
    }
}
