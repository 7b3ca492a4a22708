/*
 * Binds one video to a pooled player and to any number of weakly held views on screen, so the same
 * playback can move between them. Loading starts in loadVideo, which picks a source (a direct live
 * URL, a quality chosen on a background thread, or fresh metadata fetched first) and asks
 * PlayerPool for a player; the pool then reports back through the PlayerPool.Listener callbacks.
 * An integer playState drives every is* predicate and decides which requests take effect. Player
 * calls run on the pool's player thread and view updates on the UI thread, with the active view
 * resolved by getFocusedView at each step. Resume positions are read from and written to
 * VideoPositionStorage as playback pauses, progresses, completes or is released.
 */
package sova.media;

import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vk.media.player.PlayerBase;
import com.vk.media.player.video.VideoTextureView;
import com.vk.quality.QualityPolicy;
import com.vk.video.ApiErrorObserver;
import com.vk.video.VideoPositionStorage;
import com.vk.video.view.VideoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import sova.x.ViewUtils;
import sova.api.VideoFile;
import sova.api.video.VideoGetById;
import sova.app.cache.TimeFormatter;
import sova.x.statistics.Statistic;
import sova.app.utils.L;

// Handles different quality options under the hood.
// Supports view sharing.
public final class VideoPlaybackController implements Media, PlayerPool.Listener, VideoPlayer2.Callback2 {
    /**
     * Read once when the class loads and shared by every instance; it gates both isCacheEnabled
     * and isAutoPlayEnabled.
     */
    public static boolean cacheEnabled = TimeFormatter.isEnabled();

    /**
     * Set by each loadVideo call and then handed to the pool, to the quality policy and to the
     * stats object.
     */
    private boolean preferStream;

    /**
     * The AtomicBoolean object itself is passed to TimeFormatter.chooseQuality on a background
     * thread, and its current value is read again whenever a source is opened or a quality is
     * selected.
     */
    private final AtomicBoolean preferCache = new AtomicBoolean(true);
    private VideoFile video;
    private Media.MediaItemListener listener;
    /**
     * Written by pool callbacks and read from player-thread runnables, so methods copy it into a
     * local before checking and using it; a concurrent change then cannot slip in between the null
     * check and the call.
     */
    @Nullable
    private volatile PlayerBase player;
    /**
     * A copy-on-write list lets UI-thread loops iterate while views are added or removed
     * elsewhere, and weak references keep a view that has left the screen from being held alive
     * here.
     */
    final List<WeakReference<VideoPlayer2>> views = new CopyOnWriteArrayList<>();
    /**
     * Scratch list for the purge loops: entries are gathered first and removed with one removeAll,
     * which makes a single copy of the copy-on-write list rather than one copy per entry.
     */
    private final List<WeakReference<VideoPlayer2>> staleViews = new ArrayList<>();
    private Disposable loadDisposable;
    /**
     * The view last asked to play; pause and clearFocus empty it, and getFocusedView may still
     * prefer another view over it.
     */
    private WeakReference<VideoPlayer2> focusedView = new WeakReference<>(null);
    private PlaybackStats playbackStats;

    /**
     * Holds the last position reported by onPlayerPositionChanged, in milliseconds; addView pushes
     * it into each newly added view through seekTo.
     */
    private int volume;
    /**
     * -1 until a quality has been chosen; the live stream path sets -2.
     */
    private int qualityIndex = -1;
    /**
     * Values as read by the predicates: 0 idle, 1 released, 2 preparing, 3 ready, 4 paused, 5
     * playing, 6 completed; isReady covers 3 to 6.
     */
    private int playState = 0; // STATE_IDLE
    private String sourceName;
    /**
     * Last whole second passed to the stats, or -1 when none; onPlayerReleased turns it back into
     * a resume position in milliseconds.
     */
    private int lastSecond = -1;
    private boolean autoPlay = true;
    /**
     * Position in milliseconds of the last throttled save in onPlayerProgress.
     */
    private long lastSavedPosition;
    /**
     * Non-null while a metadata request is in flight, which keeps refreshVideoFile from starting a
     * second one.
     */
    private ApiErrorObserver<VideoFile> fileRefresh;
    private boolean rememberPosition = true;
    /**
     * Only stored and returned here; the callers decide what it means.
     */
    private boolean pendingLoad;

    VideoPlaybackController(VideoFile file) {
        video = file;
    }

    /**
     * Synchronized with removeView so a purge and an add never interleave. Nothing checks for
     * duplicates: adding the same view twice stores two references, and a later removeView drops
     * both, because the purge matches by identity.
     */
    public final synchronized void addView(@NonNull VideoPlayer2 view) {
        purgeViews(null);
        view.setCallback(this);
        view.seekTo(volume);
        views.add(new WeakReference<>(view));
    }

    /**
     * Purging with this view excluded removes every reference to it, together with any references
     * already cleared by the garbage collector.
     */
    public final synchronized void removeView(@NonNull VideoPlayer2 view) {
        view.addCallback(this);
        purgeViews(view);
    }

    private void purgeViews(@Nullable VideoPlayer2 excludeView) {
        for (WeakReference<VideoPlayer2> ref : views) {
            VideoPlayer2 current = ref.get();
            if (current == null || current == excludeView) {
                staleViews.add(ref);
            }
        }
        views.removeAll(staleViews);
        staleViews.clear();
    }

    /**
     * The stats object and the source name are created on the first call only; later calls keep
     * them but always recompute lastSecond. Example: a player whose duration is 125400 ms gives
     * 125 by integer division, while a duration of 0 or no player at all gives -1.
     */
    public final void initStats(int adId, int position, String source, @Nullable Statistic statistics, @Nullable String qoeToken) {
        PlayerBase pl = player;
        if (playbackStats == null) {
            sourceName = source;
            playbackStats = new PlaybackStats(video, statistics, position, adId, sourceName, preferStream, qoeToken);
        }
        if (pl == null) {
            lastSecond = -1;
            playbackStats.lastSecond = -1;
        } else {
            lastSecond = pl.getDuration() == 0 ? -1 : pl.getDuration() / 1000;
            playbackStats.lastSecond = lastSecond;
        }
    }

    public final void setRememberPosition(boolean remember_position) {
        this.rememberPosition = remember_position;
    }

    public final void setVideo(VideoFile video) {
        this.video = video;
    }

    public final String getSourceName() {
        return sourceName;
    }

    @Override
    public final String toString() {
        // Titles are cut to at most 30 characters, so a 45-character title shows only its first
        // 30; an empty title falls back to the file's own toString.
        if (TextUtils.isEmpty(video.title))
            return video.toString();
        else
            return video.title.substring(0, Math.min(video.title.length(), 30));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        final VideoPlaybackController other = (VideoPlaybackController) obj;
        if (!video.equals(other.video))
            return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return video.hashCode();
    }

    public final VideoFile getVideo() {
        return video;
    }

    public final MediaItemListener getListener() {
        return listener;
    }

    /** Prepared far enough to play: a view that asks gets the player at once. */
    @Override
    public final boolean isStarted() {
        return isReady();
    }

    @Override
    public final boolean isPendingLoad() {
        return pendingLoad;
    }

    @Override
    public final void setPendingLoad(boolean pendingLoad) {
        this.pendingLoad = pendingLoad;
    }

    @Override
    public final void bindView(VideoPlayer2 view) {
        onPlayerAttached(view);
    }

    /** Playing, or about to, in a view on screen. */
    @Override
    public final boolean isActive() {
        return !isReleased() && hasPlayableView();
    }

    @Override
    public final void removeViewsForSession(int adId) {
        for (WeakReference<VideoPlayer2> ref : views) {
            VideoPlayer2 current = ref.get();
            if (current == null || (current.getSessionId() == adId)) {
                staleViews.add(ref);
            }
        }
        views.removeAll(staleViews);
        staleViews.clear();
    }

    @Override
    public final void attachListener(MediaItemListener listener__) {
        listener = listener__;
    }

    @Override
    public final void detachListener(MediaItemListener listener) {
        if (this.listener == listener) {
            this.listener = null;
        }
    }

    /**
     * With a player present, the player is re-prepared at its current position on the URL for the
     * new quality. Afterwards the file's state may put an error on every active view;
     * MediaHelper.errorMessageRes picks the message, and nothing is shown when it returns 0.
     */
    public final void selectQuality(int quality) {
        qualityIndex = quality;
        PlayerBase pl = player;
        if (pl != null) {
            pl.resume();
            pl.prepare(TimeFormatter.getUrl(video, quality), quality, preferCache.get(), preferStream, pl.getCurrentPosition());
        }
        if (video.isBlocked()) {
            applyViewMode(7);
        } else if (video.isProcessing()) {
            applyViewMode(5);
        } else if (video.status == 4) {
            applyViewMode(2);
        }
    }

    public final void setAutoPlay(boolean flag) {
        autoPlay = flag;
    }

    @Override
    public final boolean isCacheEnabled() {
        return cacheEnabled;
    }

    @Override
    public final boolean isAutoPlayEnabled() {
        // All three conditions must hold, so switching off the class-wide cache flag disables
        // autoplay for every video.
        return autoPlay && cacheEnabled && video.canAutoPlay();
    }

    @Override
    public final boolean isReleased() {
        return playState == 1;
    }

    @Override
    public final boolean isReady() {
        return playState >= 3;
    }

    @Override
    public final boolean isPlaying() {
        return playState == 5;
    }

    @Override
    public final boolean isPaused() {
        return playState == 4;
    }

    @Override
    public final boolean isCompleted() {
        return playState == 6;
    }

    @Override
    public final boolean isPreparing() {
        return playState == 2;
    }

    @Override
    public final void load(boolean preferStream__) {
        loadVideo(preferStream__);
    }

    @Override
    public final void refreshViewState() {
        // The focused view is looked up when the runnable runs on the UI thread, not when it is
        // posted, so it reflects the views at that later moment.
        ViewUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoPlayer2 view = getFocusedView();
                if (view != null) {
                    view.refreshState();
                }
            }
        });
    }

    @Override
    public final void seekTo(int position) {
        seekInternal(position, false);
    }

    @Override
    public final void skip(boolean forward) {
        // Steps 10 seconds, clamped to the track. Example: at 5000 ms a backward skip lands on 0;
        // at 95000 ms of a 100000 ms track a forward skip lands on 100000. The controller is
        // resumed before the seek on this path.
        PlayerBase pl = player;
        if (pl != null) {
            seekInternal(forward ? Math.min(pl.getCurrentPosition() + 10000, pl.getDuration()) : Math.max(pl.getCurrentPosition() - 10000, 0), true);
        }
    }

    /**
     * Nothing happens without an active focused view and a player. The seek runs on the player
     * thread; if the video had completed, seeking returns it to playing and the focused view hears
     * onPlaybackStarted on the UI thread.
     */
    private void seekInternal(final int position, final boolean releaseCtrl) {
        final PlayerBase base = player;
        if (hasPlayableView() && base != null) {
            PlayerPool.runOnPlayerThread(new Runnable() {
                @Override
                public void run() {
                    if (releaseCtrl) {
                        base.getPlaybackController().resume();
                    }
                    base.seekTo((long) position);
                    if (isCompleted()) {
                        playState = 5;
                        ViewUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                VideoPlayer2 view = getFocusedView();
                                if (view != null) {
                                    view.onPlaybackStarted();
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public final void clearFocus() {
        // Forgetting the remembered view and re-running attach with null lets getFocusedView
        // choose the view most centred on screen.
        focusedView.clear();
        onPlayerAttached(null);
    }

    /**
     * Takes effect only when the video is ready, a focused view is active and a player exists. It
     * marks the state playing, refreshes metadata for non-external files at most once per 30
     * seconds, and records the given view as focus. On the UI thread it sizes and starts the
     * focused view and pauses every other active view; on the player thread it sets the volume
     * (full in fullscreen, otherwise zero) and clears the flags.
     */
    @Override
    public final void onPlayerAttached(VideoPlayer2 view) {
        final PlayerBase base = player;
        if (isReady() && hasPlayableView() && base != null) {
            playState = 5;
            if (!video.isExternal()) {
                refreshVideoFile(false);
            }
            if (view != null) {
                focusedView = new WeakReference<>(view);
            }
            // Resolved once, after the focus update, so both runnables act on the same view even
            // if focus moves before they run.
            final VideoPlayer2 focused = getFocusedView();
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (focused != null) {
                        PlayerBase.VideoSize videoSize = base.getVideoSize();
                        focused.setVideoSize(videoSize.width, videoSize.height);
                        focused.onPlaybackStarted();
                    }
                    for (WeakReference<VideoPlayer2> ref : views) {
                        VideoPlayer2 other = ref.get();
                        if (other == null || other == focused) {
                            continue;
                        }

                        if (other.isActive()) {
                            other.onPlaybackPaused();
                        }
                    }
                    onPlayerProgress(base, base.getDuration());
                }
            });
            PlayerPool.runOnPlayerThread(new Runnable() {
                @Override
                public void run() {
                    if (isFullscreen()) {
                        base.setVolume(1f);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            base.setVolume(0.01f);
                        }
                        base.setVolume(0f);
                    }
                    base.setFlags(false, false);
                    PlayerBase player = VideoPlaybackController.this.player;
                    // When the player is muted, the focused view hears onMuted 100 ms later on the
                    // UI thread.
                    if (player != null && player.isMuted()) {
                        ViewUtils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (focused != null) {
                                    focused.onMuted();
                                }
                            }
                        }, 100L);
                    }
                }
            });
        }
    }

    /**
     * Only a playing video with a player can pause. The state becomes 4 at once, so isPlaying is
     * false before the player thread gets to run base.pause; the current position is saved, and
     * every active view, not just the focused one, is told to show paused.
     */
    @Override
    public final void pause() {
        final PlayerBase base = player;
        if (isPlaying() && base != null) {
            playState = 4;
            focusedView.clear();
            saveResumePosition(video, base.getCurrentPosition());
            if (hasPlayableView() && base.getSurfaceListener() != null)
                base.getSurfaceListener().onStop();
            ViewUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (WeakReference<VideoPlayer2> ref : views) {
                        VideoPlayer2 other = ref.get();
                        if (other == null) {
                            continue;
                        }
                        if (other.isActive()) {
                            other.onPlaybackPaused();
                        }
                    }
                }
            });
            PlayerPool.runOnPlayerThread(new Runnable() {
                @Override
                public void run() {
                    base.pause();
                }
            });
        }
    }

    /**
     * Cancels any pending source lookup first. A completed video loses its saved position;
     * otherwise the current position is saved. The pool slot is released only when the state is
     * not idle, after which the state is idle again, and that lets loadVideo start afresh.
     */
    @Override
    public final void releaseInternal() {
        if (loadDisposable != null) {
            loadDisposable.dispose();
            loadDisposable = null;
        }
        final PlayerBase base = player;
        if (isCompleted()) {
            clearResumePosition(video);
        } else if (base != null) {
            saveResumePosition(video, base.getCurrentPosition());
        }
        if (playState != 0) {
            PlayerPool.release(video, hashCode());
            playState = 0;
        }
    }

    @Override
    public final int getScreenCenterDistanceAt(int rawPosition) {
        // Gives -1 when no active view in the current session sits at that list position.
        VideoPlayer2 closestView = findViewAtPosition(rawPosition);
        return closestView == null ? -1 : closestView.getScreenCenterDistance();
    }

    @Override
    public final int getScreenCenterDistance() {
        VideoPlayer2 closestView = getFocusedView();
        return closestView == null ? -1 : closestView.getScreenCenterDistance();
    }

    @Override
    public final float getPercentageOnScreen() {
        VideoPlayer2 view = getFocusedView();
        return view == null ? 0 : view.getPercentageOnScreen();
    }

    @Override
    public final void updateVideo() {
        refreshVideoFile(false);
    }

    /**
     * The state is only raised to 3, never lowered, so a paused, playing or completed state
     * survives a repeated prepare. With an active view the listener hears that autoplay started,
     * and in fullscreen the player is attached straight away through clearFocus.
     */
    @Override
    public final void onPlayerPrepared(PlayerBase player, int index, int duration) {
        this.player = player;
        if (playState < 3) {
            playState = 3;
        }
        if (listener != null && hasPlayableView()) {
            listener.onAutoPlayStarted(this);
            if (isFullscreen()) {
                clearFocus();
            }
        }
    }

    @Override
    public final void onPlayerReady(final PlayerBase base) {
        // Callbacks from a player this controller no longer holds are ignored; the other pool
        // callbacks use the same player == base guard.
        if (player == base && !isReleased()) {
            VideoPlayer2 view = getFocusedView();
            if (view != null) {
                view.onReady(isPlaying());
            }
        }
    }

    @Override
    public final void onPlayerTimeUpdate(PlayerBase base, int position, int duration) {
    }

    /**
     * The saved position is cleared in both branches. A repeating video that is not paused goes
     * back to ready and restarts through finishPlayback; otherwise the state becomes completed,
     * active views are told, and the listener gets onCloseAnimationEnd.
     */
    @Override
    public final void onPlayerCompleted(final PlayerBase base) {
        if (player == base) {
            clearResumePosition(video);
            if (video.repeat && !isPaused()) {
                playState = 3;
                finishPlayback(base);
            } else {
                playState = 6;
                for (WeakReference<VideoPlayer2> ref : views) {
                    VideoPlayer2 view = ref.get();
                    if (view != null && view.isActive()) {
                        view.onPlaybackCompleted();
                    }
                }
                if (listener != null) {
                    listener.onCloseAnimationEnd(this);
                }
            }
        }
    }

    @Override
    public final void onPlayerProgress(final PlayerBase base, int position) {
        // External and still-processing files report no progress at all.
        if (player == base && !video.isExternal() && !video.isProcessing()) {
            VideoPlayer2 view = getFocusedView();
            if (view != null) {
                view.onProgress(position, video.duration);
                if (view.shouldSavePosition()) {
                    // Saves at most once per 30 seconds of forward progress. Example: with the
                    // last save at 30000, positions up to 59999 are skipped and 60000 saves. After
                    // a backward seek the difference is negative, so nothing is saved until
                    // playback passes the old mark again.
                    if ((position - lastSavedPosition) >= 30000L) {
                        lastSavedPosition = position;
                        saveResumePosition(video, position);
                    }
                }
            }
            // Stats hear each whole second once. Example: 12345 ms gives second 12, and further
            // ticks within that second are ignored; negative positions count as 0.
            int sec = Math.max(0, (position / 1000));
            if (playbackStats != null && lastSecond != sec) {
                lastSecond = sec;
                playbackStats.onProgress(sec, qualityIndex);
            }
        }
    }

    @Override
    public final void onPlayerPositionChanged(PlayerBase base, int currentPosition) {
        // Stores the position for views added later and forwards it to the focused view.
        if (player == base && !video.isExternal() && !video.isProcessing()) {
            VideoPlayer2 view = getFocusedView();
            if (view != null) {
                volume = currentPosition;
                view.seekTo(currentPosition);
            }
        }
    }

    @Override
    public final void onPlayerPaused(PlayerBase base) {
        if (player == base) {
            VideoPlayer2 view = getFocusedView();
            if (view != null) {
                view.mute();
            }
        }
    }

    /**
     * The load-failure path calls this with null, which passes the guard only while no player has
     * been set. A positive lastSecond is saved as milliseconds, for example 42 as 42000.
     * releaseInternal resets the state to idle, so the released state is set after it. Any flag
     * value other than 1 is passed on as an error to the views.
     */
    @Override
    public final void onPlayerReleased(PlayerBase base, int flags) {
        if (player == base) {
            if (listener != null) {
                listener.onAutoPlayAttached(this);
            }
            if (lastSecond > 0) {
                saveResumePosition(video, ((long) lastSecond) * 1000);
            }
            releaseInternal();
            playState = 1;
            if (hasPlayableView() && flags != 1) {
                applyViewMode(flags);
            }
        }
    }

    @Override
    public final void onPlayerMuted(PlayerBase base) {
        if (player == base) {
            VideoPlayer2 view = getFocusedView();
            if (view != null) {
                view.onMuted();
            }
        }
    }

    /**
     * Stores the player first, so the later guarded callbacks accept it. In fullscreen with a
     * state of at least ready, the player is attached at once through clearFocus. Otherwise, with
     * an active view: a ready video reports autoplay started, while a video not yet ready posts a
     * UI-thread check that calls onPlayerPaused only when the listener's current autoplay media is
     * none or this controller.
     */
    @Override
    public final void onPlayerAcquired(@NonNull PlayerBase base) {
        player = base;
        qualityIndex = base.getBufferPercent();
        if (base.isPrepared()) {
            playState = 6;
        }
        if (isFullscreen() && playState >= 3) {
            clearFocus();
        } else if (hasPlayableView()) {
            if (isReady()) {
                if (listener != null) {
                    listener.onAutoPlayStarted(this);
                }
            } else {
                ViewUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null && hasPlayableView()) {
                            Media live = listener.getAutoPlayInterface();
                            if (live == null || live == VideoPlaybackController.this) {
                                onPlayerPaused(base);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * The stats second is reset for every detach, but the held player is dropped only when it is
     * the one being detached.
     */
    @Override
    public final void onPlayerDetached(@NonNull PlayerBase base) {
        if (playbackStats != null) {
            playbackStats.lastSecond = -1;
        }
        PlayerBase current = player;
        if (current == base) {
            current.play();
            player = null;
        }
    }

    @Override
    @Nullable
    public final PlayerBase getPlayer() {
        return player;
    }

    @Override
    public final PlaybackStats getStats() {
        return playbackStats;
    }

    @Override
    public final void attachTextureView(@NonNull VideoTextureView textureView) {
        // Without a player nothing happens, so a texture offered before a player is acquired is
        // not bound by this call.
        PlayerBase p = player;
        if (p != null) {
            p.attachView(textureView);
        }
    }

    @Override
    public final void detachTextureView(@NonNull VideoTextureView textureView) {
        PlayerBase p = player;
        if (p != null) {
            p.detachView(textureView);
        }
    }

    @Override
    public final void onViewDetached(@NonNull VideoPlayer2 view) {
        removeView(view);
    }

    @Override
    public final void resetCompleted() {
        // Turning completed back into ready keeps isReady true, so a later replay takes the
        // in-place restart path rather than a fresh load.
        if (playState == 6) {
            playState = 3;
        }
    }

    @Override
    public final void replay() {
        // A loaded video that is not released restarts in place and the listener hears
        // onAutoPlayReady with no view; in any other state it loads again, preferring the stream.
        if (!isReleased() && isReady()) {
            finishPlayback(player);
            if (listener != null) {
                listener.onAutoPlayReady(this, null);
            }
        } else {
            loadVideo(true);
        }
    }

    @Override
    public final void play(VideoPlayer2 view) {
        // The view becomes focus in every case. With no listener it attaches at once if ready and
        // otherwise starts a load; when a listener is attached, that listener decides what happens
        // next.
        focusedView = new WeakReference<>(view);
        if (listener == null) {
            if (isReady()) {
                onPlayerAttached(view);
            } else {
                loadVideo(preferStream);
            }
        } else {
            listener.onAutoPlayReady(this, view);
        }
    }

    // What a view asks of its video (VideoPlayer2.Callback2).

    @Override
    public final boolean isVisible() {
        return hasPlayableView();
    }

    @Override
    public final boolean isLoading() {
        return isPreparing();
    }

    /** No ads play in this player. */
    @Override
    public final boolean isAdPlaying() {
        return false;
    }

    @Override
    public final boolean isEnded() {
        return isCompleted();
    }

    /** Seeks are handed to the player at once; none is pending here. */
    @Override
    public final boolean isSeeking() {
        return false;
    }

    /** Pauses and resumes this video with the screen's audio focus and volume. */
    @Override
    @Nullable
    public final VideoPlayer getController() {
        return focusController;
    }

    /**
     * Maps audio-focus events: a resume goes through onReady, while mute and unmute set the player
     * volume directly to 0 or 1.
     */
    private final VideoPlayer focusController = new VideoPlayer() {
        @Override
        public void onPaused() {
            pause();
        }

        @Override
        public void onResumed() {
            onReady();
        }

        @Override
        public void onMuted() {
            PlayerBase pl = player;
            if (pl != null) {
                pl.setVolume(0f);
            }
        }

        @Override
        public void onUnmuted() {
            PlayerBase pl = player;
            if (pl != null) {
                pl.setVolume(1f);
            }
        }
    };

    @Override
    public final int getDuration() {
        PlayerBase pl = player;
        // Always in milliseconds; without a player the file's duration, given in seconds, is
        // scaled, for example 95 to 95000.
        return pl != null ? pl.getDuration() : video.duration * 1000;
    }

    @Override
    public final void onTextureAttached(@NonNull VideoTextureView textureView) {
        attachTextureView(textureView);
    }

    @Override
    public final void onTextureDetached(@NonNull VideoTextureView textureView) {
        detachTextureView(textureView);
    }

    /** A view came on screen: the video loads if it is not loaded (or loading) yet. */
    @Override
    public final void onStart() {
        loadVideo(preferStream);
    }

    /** Play: a paused video goes on where it stopped, any other starts (again). */
    @Override
    public final void onReady() {
        final PlayerBase base = player;
        if (isPaused() && base != null) {
            onPlayerAttached(getFocusedView());
        } else {
            replay();
        }
    }

    /** Another screen takes the video over: its views show it loading until they get it. */
    @Override
    public final void onBuffering() {
        for (WeakReference<VideoPlayer2> ref : views) {
            VideoPlayer2 view = ref.get();
            if (view != null) {
                view.onLoadingStarted();
            }
        }
    }

    /** The video goes back to the screen that had it: its view shows the state now. */
    @Override
    public final void onSeek() {
        refreshViewState();
    }

    @Override
    public final void onPositionChanged(int progress) {
        seekTo(progress);
    }

    @Override
    public final void onPlayStateChanged(boolean isPlaying) {
        // Playing routes through onReady, so a paused video resumes in place and any other state
        // restarts or loads.
        if (isPlaying) {
            onReady();
        } else {
            pause();
        }
    }

    @Override
    public final void onPlayerChanged(@NonNull VideoPlayer2 view) {
        addView(view);
    }

    /** The view leaves: it hears this video no more. */
    @Override
    public final void onPlayerReleased(VideoPlayer2 view) {
        removeView(view);
    }

    @Override
    public final boolean isPreferStream() {
        return preferStream;
    }

    @Override
    public final int getQualityIndex() {
        return qualityIndex;
    }

    /**
     * The common gate for playback actions: a focused view must exist and report itself active.
     */
    private boolean hasPlayableView() {
        VideoPlayer2 view = getFocusedView();
        return view != null && view.isActive();
    }

    private void loadVideo(boolean prefer_stream) {
        // Loading starts only from the idle or released state and only when no lookup is in
        // flight. Example: a second onStart during preparing, or while playing, is ignored.
        if (loadDisposable != null && !loadDisposable.isDisposed() || playState > 1) {
            return;
        }
        preferStream = prefer_stream;
        if (playbackStats != null) {
            playbackStats.preferStream = prefer_stream;
        }
        playState = 2; // STATE_PREPARING;
        startLoading();
    }

    /**
     * Three paths: live files open a URL right away; files flagged as needing an update fetch
     * fresh metadata first; all others choose a quality on an IO thread before opening.
     */
    private void startLoading() {
        if (video.isLive()) {
            if (preferStream) {
                // The stream path opens video.url directly without choosing a quality, and the
                // pool receives -2 as the index.
                qualityIndex = -2;
                openSource(video.url, getResumePosition(video));
            } else {
                qualityIndex = TimeFormatter.chooseQuality(video, preferCache, QualityPolicy.get(false));
                String source = TimeFormatter.getUrl(video, qualityIndex);
                // Falls back to video.url when the chosen quality has no URL.
                openSource(source == null ? video.url : source, getResumePosition(video));
            }
        } else if (video.needsUpdate()) {
            // The refresh is forced past its 30-second limit, and startLoading runs again from
            // onNext once a non-empty file arrives; loading then waits on that request.
            refreshVideoFile(true);
        } else {
            // On the IO thread the callable first posts a loading indicator to every view, then
            // chooses the quality and returns its URL; opening happens on the main thread. Because
            // RxJava 2 rejects a null result from fromCallable, a missing URL reaches the error
            // consumer, which logs it and goes through onPlayerReleased(null, 0).
            loadDisposable = io.reactivex.Observable.fromCallable(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    ViewUtils.post(new Runnable() {
                        @Override
                        public void run() {
                            for (WeakReference<VideoPlayer2> ref : views) {
                                VideoPlayer2 view = ref.get();
                                if (view != null) {
                                    view.onLoadingStarted();
                                }
                            }
                        }
                    });
                    if (video.isLive()) {
                        return video.url;
                    } else {
                        qualityIndex = TimeFormatter.chooseQuality(video, preferCache, QualityPolicy.get(preferStream));
                        return TimeFormatter.getUrl(video, qualityIndex);
                    }
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String source) throws Exception {
                            openSource(source, getResumePosition(video));
                        }
                    },
                    new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            L.d(throwable);
                            onPlayerReleased(null, 0);
                        }
                    }
            );
        }
    }

    /**
     * The pool is keyed by the video plus this controller's hashCode and receives this controller
     * as its listener, so the pool's answers come back through the PlayerPool.Listener methods.
     */
    private void openSource(String url, long position) {
        PlayerPool.acquire(video, hashCode(), url, qualityIndex, preferCache.get(), preferStream, sourceName, position, this);
    }

    /**
     * In fullscreen, the player thread rewinds to window 0 and position 0 and sets the flags, and
     * the state becomes playing at once, before that runnable runs. Outside fullscreen the
     * listener hears onAutoPlayStarted and decides. Either way the stats second is reset, so
     * progress is reported again from the start.
     */
    private void finishPlayback(final PlayerBase base) {
        if (isFullscreen()) {
            PlayerPool.runOnPlayerThread(new Runnable() {
                @Override
                public void run() {
                    if (base != null) {
                        base.seekToWindow(0);
                        base.seekTo(0L);
                        base.setFlags(true, false);
                    }
                    VideoPlayer2 view = getFocusedView();
                    PlayerBase player = VideoPlaybackController.this.player;
                    if (player != null && player.isMuted()) {
                        ViewUtils.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.onMuted();
                                }
                            }
                        }, 100L);
                    }
                }
            });
            playState = 5;
        } else if (listener != null) {
            listener.onAutoPlayStarted(this);
        }
        if (playbackStats != null) {
            playbackStats.lastSecond = -1;
        }
    }

    private void applyViewMode(int scalingMode) {
        // Active views show the message only when the code maps to one; a result of 0 leaves every
        // view unchanged.
        int msgId = MediaHelper.errorMessageRes(scalingMode);
        if (msgId != 0) {
            for (WeakReference<VideoPlayer2> ref : views) {
                VideoPlayer2 view = ref.get();
                if (view != null && view.isActive()) {
                    view.showError(msgId);
                }
            }
        }
    }

    @Override
    public final boolean isFullscreen() {
        VideoPlayer2 view = getFocusedView();
        return view != null && view.isFullscreen();
    }

    /**
     * The view picked by screen placement wins when nothing is remembered or when it is a
     * VideoView; otherwise the remembered view is returned, even if it is no longer active, which
     * is why hasPlayableView checks isActive as well.
     */
    @Nullable
    final VideoPlayer2 getFocusedView() {
        VideoPlayer2 focused = focusedView.get();
        VideoPlayer2 placed = findViewAtPosition(-1);
        return focused == null || placed instanceof VideoView ? placed : focused;
    }

    /**
     * Skips cleared, inactive and other-session views. A VideoView wins at once. With a negative
     * position the view nearest the screen centre wins, the first one on a tie because the
     * comparison is strict: distances 120, 40 and 40 pick the second view. Otherwise the first
     * view whose position matches wins.
     */
    @Nullable
    private VideoPlayer2 findViewAtPosition(int rawPosition) {
        VideoPlayer2 winner = null;
        for (WeakReference<VideoPlayer2> ref : views) {
            VideoPlayer2 current = ref.get();
            if (current == null || !current.isActive()) {
                continue;
            }
            if (current.getSessionId() != MediaFocusManager.currentSessionId()) {
                continue;
            }
            if (!(current instanceof VideoView)) {
                if (rawPosition < 0) {
                    if (winner == null || (winner.getScreenCenterDistance() > current.getScreenCenterDistance())) {
                        winner = current;
                    }
                } else if (current.getPosition() == rawPosition) {
                    winner = current;
                    break;
                }
            } else {
                winner = current;
                break;
            }
        }
        return winner;
    }

    private void refreshVideoFile(final boolean start_loading) {
        // Unless a load depends on it, the refresh is skipped when the metadata was updated less
        // than 30 seconds ago; a zero owner or id, or a request already in flight, also prevents a
        // new request.
        if (SystemClock.elapsedRealtime() - video.getUpdateTime() < 30000L && !start_loading) {
            return;
        }
        if (video.ownerId != 0 && video.id != 0 && fileRefresh == null) {
            fileRefresh = new VideoGetById(video.ownerId, video.id, video.accessKey).toObservable().subscribeWith(new ApiErrorObserver<VideoFile>() {
                @Override
                public void onNext(VideoFile videoFile) {
                    // An empty result leaves the current file unchanged and does not continue
                    // loading; either way the in-flight marker is cleared.
                    if (!videoFile.isEmpty()) {
                        video = videoFile;
                        VideoPlayer2 view = getFocusedView();
                        if (view != null) {
                            view.onVideoChanged(videoFile);
                        }
                        if (start_loading) {
                            startLoading();
                        }
                    }
                    fileRefresh = null;
                }

                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                    fileRefresh = null;
                }
            });
        }
    }

    private long getResumePosition(VideoFile video) {
        // An explicit start position is used once and then zeroed, so later loads fall back to the
        // stored position, or to 0 when remembering is off.
        if (video.startPosition > 0) {
            long position = video.startPosition;
            video.startPosition = 0;
            return position;
        } else if (rememberPosition) {
            return VideoPositionStorage.Companion.getInstance().getPosition(video.ownerId, video.id);
        } else {
            return 0;
        }
    }

    private void saveResumePosition(VideoFile video, long position) {
        // Saves only when remembering is on, both ids are non-zero, the position is positive and
        // the video runs at least 90 seconds; a 60-second clip is never saved.
        if (rememberPosition && video.ownerId != 0 && video.id != 0 && position > 0 && video.duration >= 90) {
            VideoPositionStorage.Companion.getInstance().savePosition(video.ownerId, video.id, position);
        }
    }

    /**
     * Removes the stored position whatever rememberPosition says.
     */
    private static void clearResumePosition(VideoFile video) {
        VideoPositionStorage.Companion.getInstance().removePosition(video.ownerId, video.id);
    }
}
