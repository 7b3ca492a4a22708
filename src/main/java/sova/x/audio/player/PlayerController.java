package sova.x.audio.player;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import sova.x.audio.MusicTrack;

/**
 * The player: a queue of tracks played one after another through a MediaPlayer, with shuffle and
 * repeat, reporting its state to PlayerListeners on the main thread.
 */
public final class PlayerController implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {

    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_ALL = 1;
    public static final int REPEAT_ONE = 2;

    private static final long PROGRESS_INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    /** The queue in the order it was given; playOrder is the order it plays in (shuffled or not). */
    private final List<PlayerTrack> queue = new ArrayList<>();
    private final List<PlayerTrack> playOrder = new ArrayList<>();
    private int index = -1;
    private boolean shuffled;
    private int repeatMode = REPEAT_NONE;
    private PlayerState state = PlayerState.IDLE;
    private AudioPlayerState source = AudioPlayerState.EMPTY;
    @Nullable private MediaPlayer mediaPlayer;
    private boolean prepared;
    private int buffered;

    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (state == PlayerState.PLAYING) {
                final PlaybackInfo info = getPlaybackInfo();
                for (PlayerListener l : listeners) {
                    l.onTrackChanged(info);
                }
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    public void addListener(@NonNull PlayerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(@NonNull PlayerListener listener) {
        listeners.remove(listener);
    }

    @NonNull
    public PlayerState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.PLAYING;
    }

    @NonNull
    public AudioPlayerState getSource() {
        return source;
    }

    @Nullable
    public PlayerTrack getCurrentTrack() {
        return index >= 0 && index < playOrder.size() ? playOrder.get(index) : null;
    }

    public int getCurrentIndex() {
        return index;
    }

    @NonNull
    public List<PlayerTrack> getQueue() {
        return new ArrayList<>(playOrder);
    }

    public boolean isShuffled() {
        return shuffled;
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    @NonNull
    public PlaybackInfo getPlaybackInfo() {
        int position = 0;
        int duration = 0;
        final PlayerTrack track = getCurrentTrack();
        if (mediaPlayer != null && prepared) {
            position = mediaPlayer.getCurrentPosition();
            duration = mediaPlayer.getDuration();
        } else if (track != null) {
            duration = track.duration * 1000;
        }
        return new PlaybackInfo(track, position, duration, buffered);
    }

    /**
     * Replaces the queue with the tracks and plays from the given index; clearShuffle turns shuffle
     * off first, else the current shuffle mode is kept (the track at index still plays first).
     */
    public void playList(@NonNull List<? extends MusicTrack> tracks, int startIndex, @Nullable AudioPlayerState from, boolean clearShuffle) {
        if (tracks.isEmpty()) {
            return;
        }
        if (clearShuffle) {
            shuffled = false;
        }
        queue.clear();
        for (MusicTrack t : tracks) {
            queue.add(new PlayerTrack(t));
        }
        final int start = startIndex < 0 || startIndex >= queue.size() ? 0 : startIndex;
        final PlayerTrack first = queue.get(start);
        playOrder.clear();
        playOrder.addAll(queue);
        if (shuffled) {
            playOrder.remove(first);
            Collections.shuffle(playOrder);
            playOrder.add(0, first);
        }
        source = from == null ? AudioPlayerState.EMPTY : from;
        notifyQueueChanged();
        playAt(playOrder.indexOf(first));
    }

    public void togglePlayPause() {
        if (state == PlayerState.PLAYING) {
            pause();
        } else {
            play();
        }
    }

    public void play() {
        if (state == PlayerState.PAUSED && mediaPlayer != null && prepared) {
            mediaPlayer.start();
            setState(PlayerState.PLAYING);
        } else if (state != PlayerState.PLAYING && getCurrentTrack() != null) {
            playAt(index);
        }
    }

    public void pause() {
        if (state == PlayerState.PLAYING) {
            if (mediaPlayer != null && prepared) {
                mediaPlayer.pause();
            }
            setState(PlayerState.PAUSED);
        }
    }

    public void stop() {
        releasePlayer();
        if (state != PlayerState.IDLE) {
            setState(PlayerState.STOPPED);
        }
    }

    /** Plays the next track; after the last one, the first with repeat, else stops. */
    public void nextTrack() {
        if (index + 1 < playOrder.size()) {
            playAt(index + 1);
        } else if (repeatMode != REPEAT_NONE && !playOrder.isEmpty()) {
            playAt(0);
        } else {
            stop();
        }
    }

    /** Three seconds into a track, restarts it; else plays the previous one. */
    public void previousTrack() {
        if (mediaPlayer != null && prepared && mediaPlayer.getCurrentPosition() > 3000 || index <= 0) {
            if (index >= 0) {
                playAt(index);
            }
        } else {
            playAt(index - 1);
        }
    }

    /** Plays the queue entry with the given trackId. */
    public void playById(String trackId) {
        for (int i = 0; i < playOrder.size(); i++) {
            if (TextUtils.equals(playOrder.get(i).trackId, trackId)) {
                playAt(i);
                return;
            }
        }
    }

    /** Adds the tracks at the end of the queue. */
    public void append(@NonNull List<? extends MusicTrack> tracks) {
        for (MusicTrack track : tracks) {
            final PlayerTrack entry = new PlayerTrack(track);
            playOrder.add(entry);
            queue.add(entry);
        }
        notifyQueueChanged();
    }

    /** Puts the tracks right after the playing one (at the start when nothing plays). */
    public void insertNext(@NonNull List<? extends MusicTrack> tracks) {
        final PlayerTrack current = getCurrentTrack();
        int at = index + 1;
        int queueAt = current == null ? 0 : queue.indexOf(current) + 1;
        for (MusicTrack track : tracks) {
            final PlayerTrack entry = new PlayerTrack(track);
            playOrder.add(at++, entry);
            queue.add(queueAt++, entry);
        }
        notifyQueueChanged();
    }

    /** Takes the queue entry with the given trackId out of the queue; the playing one is skipped first. */
    public void removeFromQueue(String trackId) {
        for (int i = 0; i < playOrder.size(); i++) {
            final PlayerTrack t = playOrder.get(i);
            if (TextUtils.equals(t.trackId, trackId)) {
                if (i == index) {
                    nextTrack();
                }
                final PlayerTrack current = getCurrentTrack();
                playOrder.remove(i);
                queue.remove(t);
                index = current == null || current == t ? -1 : playOrder.indexOf(current);
                notifyQueueChanged();
                return;
            }
        }
    }

    /** Moves the queue entry from to the place of to (a drag in the player's list). */
    public void swapTracks(@NonNull PlayerTrack from, @NonNull PlayerTrack to) {
        final int f = playOrder.indexOf(from);
        final int t = playOrder.indexOf(to);
        if (f < 0 || t < 0 || f == t) {
            return;
        }
        final PlayerTrack current = getCurrentTrack();
        playOrder.add(t, playOrder.remove(f));
        if (!shuffled) {
            queue.clear();
            queue.addAll(playOrder);
        }
        index = current == null ? -1 : playOrder.indexOf(current);
        notifyQueueChanged();
    }

    /** The track (by its full id) was deleted from the user's music: its queue entries show it as removed. */
    public void onTrackRemoved(String id) {
        for (PlayerTrack t : playOrder) {
            if (TextUtils.equals(t.getId(), id)) {
                t.removed = true;
            }
        }
        notifyQueueChanged();
    }

    /** Seeks to a percentage of the track. */
    public void seekTo(int percent) {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo((int) ((long) mediaPlayer.getDuration() * percent / 100));
            notifyTrackChanged();
        }
    }

    public void toggleShuffle() {
        shuffled = !shuffled;
        final PlayerTrack current = getCurrentTrack();
        playOrder.clear();
        playOrder.addAll(queue);
        if (shuffled) {
            if (current != null) {
                playOrder.remove(current);
            }
            Collections.shuffle(playOrder);
            if (current != null) {
                playOrder.add(0, current);
            }
        }
        index = current == null ? -1 : playOrder.indexOf(current);
        notifyQueueChanged();
    }

    /** Cycles none -> all -> one -> none. */
    public void toggleRepeat() {
        repeatMode = (repeatMode + 1) % 3;
        notifyQueueChanged();
    }

    private void playAt(int i) {
        if (i < 0 || i >= playOrder.size()) {
            return;
        }
        releasePlayer();
        index = i;
        final PlayerTrack track = playOrder.get(i);
        final String path = !TextUtils.isEmpty(track.filePath) ? track.filePath : track.url;
        notifyTrackChanged();
        if (TextUtils.isEmpty(path)) {
            nextTrack();
            return;
        }
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnBufferingUpdateListener(this);
        try {
            player.setDataSource(path);
            player.prepareAsync();
            setState(PlayerState.PLAYING);
        } catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
            releasePlayer();
            setState(PlayerState.STOPPED);
        }
    }

    private void releasePlayer() {
        handler.removeCallbacks(progressTick);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
        buffered = 0;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        prepared = true;
        if (state == PlayerState.PLAYING) {
            mp.start();
            handler.removeCallbacks(progressTick);
            handler.post(progressTick);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp != mediaPlayer) {
            return;
        }
        final PlaybackInfo info = getPlaybackInfo();
        for (PlayerListener l : listeners) {
            l.onTrackEnded(info);
        }
        if (repeatMode == REPEAT_ONE) {
            playAt(index);
        } else {
            nextTrack();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == mediaPlayer) {
            // A track that can't be played is skipped.
            nextTrack();
        }
        return true;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mp == mediaPlayer) {
            buffered = percent;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (newState == PlayerState.PLAYING && prepared) {
            handler.removeCallbacks(progressTick);
            handler.post(progressTick);
        } else if (newState != PlayerState.PLAYING) {
            handler.removeCallbacks(progressTick);
        }
        final PlaybackInfo info = getPlaybackInfo();
        for (PlayerListener l : listeners) {
            l.onStateChanged(newState, info);
        }
    }

    private void notifyTrackChanged() {
        final PlaybackInfo info = getPlaybackInfo();
        for (PlayerListener l : listeners) {
            l.onTrackChanged(info);
        }
    }

    private void notifyQueueChanged() {
        final List<PlayerTrack> q = getQueue();
        for (PlayerListener l : listeners) {
            l.onQueueChanged(q);
        }
    }
}
