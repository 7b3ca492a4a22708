package sova.x.audio.player;

import android.content.Context;
import android.net.Uri;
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
 * The player of PlayerService: a queue of tracks played one after another through ExoPlayerHelper (each track's
 * address goes through the caching data sources), with shuffle and repeat; the media session mirrors it, and
 * PlayerListeners hear of it on the main thread.
 */
public final class PlayerController implements MediaPlayerHelperI.MediaPlayerHelperListener {

    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_ALL = 1;
    public static final int REPEAT_ONE = 2;

    private final List<PlayerListener> listeners = new CopyOnWriteArrayList<>();
    /** The queue in the order it was given; playOrder is the order it plays in (shuffled or not). */
    private final List<PlayerTrack> queue = new ArrayList<>();
    private final List<PlayerTrack> playOrder = new ArrayList<>();
    private final MediaPlayerHelperI player;
    private final MediaSessionHelper mediaSession;
    private int index = -1;
    private boolean shuffled;
    private int repeatMode = REPEAT_NONE;
    private PlayerState state = PlayerState.IDLE;
    private AudioPlayerState source = AudioPlayerState.EMPTY;
    private int buffered;

    PlayerController(Context context) {
        player = new ExoPlayerHelper(context, 0, this);
        mediaSession = new MediaSessionHelper(context, this, new MediaSessionHelper.ControlGate() {
            @Override
            public boolean isAllowed() {
                return getCurrentTrack() != null;
            }
        });
    }

    public void addListener(@NonNull PlayerListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(@NonNull PlayerListener listener) {
        listeners.remove(listener);
    }

    @NonNull
    public PlayerState getPlayerState() {
        return state;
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
        final PlayerTrack track = getCurrentTrack();
        int duration = (int) player.getDuration();
        if (duration <= 0 && track != null) {
            duration = track.duration * 1000;
        }
        return new PlaybackInfo(track, (int) player.getPosition(), duration, buffered);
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

    public void togglePlayback() {
        if (state == PlayerState.PLAYING) {
            pause();
        } else {
            play();
        }
    }

    public void play() {
        if (state == PlayerState.PAUSED && player.resume()) {
            setState(PlayerState.PLAYING);
        } else if (state != PlayerState.PLAYING && getCurrentTrack() != null) {
            playAt(index);
        }
    }

    public void pause() {
        if (state == PlayerState.PLAYING) {
            player.pause();
            setState(PlayerState.PAUSED);
        }
    }

    public void stop() {
        player.stop();
        buffered = 0;
        if (state != PlayerState.IDLE) {
            setState(PlayerState.STOPPED);
        }
    }

    /** Plays the next track; after the last one, the first with repeat, else stops. */
    public void next() {
        if (index + 1 < playOrder.size()) {
            playAt(index + 1);
        } else if (repeatMode != REPEAT_NONE && !playOrder.isEmpty()) {
            playAt(0);
        } else {
            stop();
        }
    }

    /** Three seconds into a track, restarts it; else plays the previous one. */
    public void previous() {
        if (player.getPosition() > 3000 || index <= 0) {
            rewind();
        } else {
            playAt(index - 1);
        }
    }

    /** Back to the start of the current track. */
    public void rewind() {
        if (!player.restart() && index >= 0) {
            playAt(index);
        }
        notifyTrackChanged();
    }

    /** Seeks to the position in milliseconds. */
    public void seekTo(int position) {
        if (player.seekTo(position)) {
            notifyTrackChanged();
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
                    next();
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

    /** The service goes: playback stops and the media session is let go. */
    void release() {
        stop();
        mediaSession.release();
    }

    private void playAt(int i) {
        if (i < 0 || i >= playOrder.size()) {
            return;
        }
        index = i;
        buffered = 0;
        final PlayerTrack track = playOrder.get(i);
        notifyTrackChanged();
        if (TextUtils.isEmpty(track.url)) {
            for (PlayerTrack t : playOrder) {
                if (!TextUtils.isEmpty(t.url)) {
                    next();
                    return;
                }
            }
            stop();
            return;
        }
        try {
            player.play(track, address(track), null);
            setState(PlayerState.PLAYING);
        } catch (IOException | RuntimeException e) {
            player.stop();
            setState(PlayerState.STOPPED);
        }
    }

    /** The player's address of a track: its full id (the cache file's name) and the address of its audio. */
    static String address(MusicTrack track) {
        return new Uri.Builder().scheme("audio").authority("track")
                .appendQueryParameter("mid", track.getId()).appendQueryParameter("url", track.url).build().toString();
    }

    @Override
    public void onPrepared(MediaPlayerHelperI helper, int duration) {
        notifyTrackChanged();
    }

    @Override
    public void onProgress(MediaPlayerHelperI helper, int position) {
        notifyTrackChanged();
    }

    @Override
    public void onBufferingUpdate(MediaPlayerHelperI helper, int percent) {
        buffered = percent;
    }

    @Override
    public void onCompletion(MediaPlayerHelperI helper) {
        final PlaybackInfo info = getPlaybackInfo();
        for (PlayerListener l : listeners) {
            l.onTrackEnded(info);
        }
        if (repeatMode == REPEAT_ONE) {
            playAt(index);
        } else {
            next();
        }
    }

    @Override
    public void onError(MediaPlayerHelperI helper, ErrorType type) {
        // A track that can't be played is skipped.
        next();
    }

    private void setState(PlayerState newState) {
        state = newState;
        mediaSession.update();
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
