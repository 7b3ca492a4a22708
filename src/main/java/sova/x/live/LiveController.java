package sova.x.live;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.vk.media.player.PlayerBase;
import com.vk.media.player.PlayerEvents;
import com.vk.media.player.video.VideoTextureView;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import sova.api.VideoFile;
import sova.app.utils.L;
import sova.live.views.liveswipe.LiveSwipeView;
import sova.media.ExoVideoPlayer;
import sova.x.api.models.VideoOwner;

/**
 * Plays the broadcast of the page the live swipe view shows: one Playback at a time, drawn into the
 * swipe view's texture. A failed stream is retried by LiveRetryScheduler (twice, 2 s apart); a
 * playback that ends fades the page's cover and controls in while its sound fades out, and then
 * lets its player go.
 */
public final class LiveController {

    /** Told how far the end-of-playback fade has come (0..1). */
    public interface ControlsListener {
        void onFadeProgress(float progress);
    }

    private final Activity activity;
    private final LiveSwipeView swipeView;
    private final boolean fadeOnStop;
    private final LiveRetryScheduler retryScheduler = new LiveRetryScheduler();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private Playback playback;
    private float volume;
    private PlayerBase attachedPlayer;
    private VideoTextureView attachedView;

    public LiveController(Activity activity, LiveSwipeView swipeView, boolean muted, boolean fadeOnStop) {
        this.activity = activity;
        this.swipeView = swipeView;
        this.fadeOnStop = fadeOnStop;
        this.volume = muted ? 0.0f : 1.0f;
    }

    /**
     * The page of owner is the one on screen: its playback starts unless it already runs, and the
     * neighbours are remembered.
     */
    public void showOwner(VideoOwner owner, VideoOwner previous, VideoOwner next) {
        setNeighbors(previous, next);
        if (owner == null || owner.video == null) {
            return;
        }
        createPlayback(owner);
        if (!playback.started) {
            playback.start();
        }
    }

    /**
     * The playback of owner: the current one if it is owner's and still on, else a new one that
     * replaces it (started with Playback.start).
     */
    public Playback createPlayback(VideoOwner owner) {
        if (playback == null || playback.stopped || !owner.id.equals(playback.owner.id)) {
            clear();
            playback = new Playback(owner);
        }
        return playback;
    }

    /**
     * The player of the feed's row keeps playing in the swipe view's texture until the broadcast's
     * own playback replaces it (clear lets it go from the texture; it stays the row's player).
     */
    public void attachPlayer(String ownerId, PlayerBase player, VideoTextureView textureView) {
        attachedPlayer = player;
        attachedView = textureView;
        player.attachView(textureView);
    }

    /** Whether the broadcast with this VideoOwner id is being played. */
    public boolean isActive(Object ownerId) {
        return playback != null && playback.started && !playback.stopped && playback.owner.id.equals(ownerId);
    }

    /** The pages beside the current one; their previews are fetched ahead of a swipe. */
    public void setNeighbors(VideoOwner previous, VideoOwner next) {
        swipeView.prefetchPreview(previous != null ? previous.video : null);
        swipeView.prefetchPreview(next != null ? next.video : null);
    }

    /** Stops the current playback at once. */
    public void clear() {
        retryScheduler.reset();
        if (attachedPlayer != null) {
            attachedPlayer.detachView(attachedView);
            attachedPlayer = null;
        }
        if (playback != null) {
            playback.release();
            playback = null;
        }
    }

    /** The broadcast with this key has no stream (ended, not started, failed): its playback stops. */
    public void showInactive(String key) {
        if (playback != null && TextUtils.equals(playback.owner.key, key)) {
            retryScheduler.cancelRetry();
            playback.stopPlayback();
        }
    }

    /** The broadcaster paused the stream: the picture stays, the player pauses. */
    public void showPaused() {
        retryScheduler.cancelRetry();
        if (playback != null && playback.player != null) {
            playback.player.pause();
        }
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
        clear();
    }

    public void setVolume(float volume) {
        this.volume = volume;
        if (playback != null && playback.player != null && playback.fadeAnimator == null) {
            playback.player.base.setVolume(volume);
        }
    }

    public float getVolume() {
        return volume;
    }

    /** The player of one Playback: the engine player with the controller's volume. */
    final class LivePlayer implements PlayerEvents.PlayerListener {
        final Playback playback;
        final PlayerBase base;
        private boolean stopped;

        LivePlayer(Playback playback, VideoFile video, String url) {
            this.playback = playback;
            PlayerBase.VideoSource source = new PlayerBase.VideoSource();
            source.videoId = video.videoId;
            source.ownerId = video.ownerId;
            source.hlsUrl = url;
            source.live = true;
            source.width = video.width;
            source.height = video.height;
            base = new ExoVideoPlayer(activity, source);
            base.addListener(this);
            base.setVolume(volume);
            base.attachView(playback.textureView);
            // -2: the adaptive quality of a stream; autoplay once prepared.
            base.prepare(url, -2, true, true, 0);
        }

        void setVolume(float value) {
            base.setVolume(value * volume);
        }

        /** A negative position (the player's "unset" time) means the live edge. */
        void seekTo(long position) {
            base.seekTo(position < 0 ? Math.max(0, base.getDuration()) : position);
        }

        void pause() {
            base.pause();
        }

        /** The end-of-playback fade is over: the player goes. */
        void onFadeFinished() {
            stop();
        }

        void stop() {
            if (stopped) {
                return;
            }
            stopped = true;
            base.removeListener(this);
            base.detachView(playback.textureView);
            base.stop();
        }

        @Override
        public void onStarted(PlayerBase player) {
            retryScheduler.cancelRetry();
            playback.lastProgressTime = System.currentTimeMillis();
            swipeView.onPlaybackStarted();
        }

        @Override
        public void onStopped(PlayerBase player) {
        }

        @Override
        public void onSeeked(PlayerBase player, int position) {
        }

        @Override
        public void onProgress(PlayerBase player, int position, int duration) {
            playback.lastProgressTime = System.currentTimeMillis();
        }

        @Override
        public void onBuffering(PlayerBase player, int percent) {
        }

        @Override
        public void onCompleted(PlayerBase player) {
            playback.stopPlayback();
        }

        @Override
        public void onError(PlayerBase player, int code) {
            retryScheduler.scheduleRetry(playback, code);
        }

        @Override
        public void onDestroyed(PlayerBase player) {
        }

        @Override
        public void onSizeChanged(PlayerBase player, int width, int height) {
            swipeView.onVideoSizeChanged(width, height);
        }
    }

    /** The playback of one broadcast. */
    public final class Playback {
        final VideoOwner owner;
        final VideoTextureView textureView;
        LivePlayer player;
        ValueAnimator fadeAnimator;
        View overlayView;
        View controlsView;
        ControlsListener controlsListener;
        boolean recovering;
        boolean started;
        boolean stopped;
        long lastProgressTime;
        private Disposable urlDisposable;
        private Disposable fadeDisposable;
        private Disposable seekDisposable;

        Playback(VideoOwner owner) {
            this.owner = owner;
            this.textureView = swipeView.createTextureView(owner.video.width, owner.video.height);
            this.overlayView = swipeView.getInnerCover();
            this.controlsView = swipeView.getCurrentPage();
            this.controlsListener = swipeView;
        }

        /**
         * Starts the stream. A live stream always plays from its live edge in the adaptive quality,
         * so position and quality (0 and -2 from LivePresenter) change nothing.
         */
        public void start(int position, int quality) {
            if (!started) {
                start();
            }
        }

        void start() {
            started = true;
            final String url = !TextUtils.isEmpty(owner.video.hls) ? owner.video.hls : owner.video.url;
            if (TextUtils.isEmpty(url)) {
                showError(0);
                return;
            }
            // An RTMP address may come as an https link that redirects to it.
            urlDisposable = Observable.just(url)
                    .flatMap(new PlaybackUrlMapper(this, url))
                    .subscribe(new Consumer<String>() {
                        @Override
                        public void accept(String playUrl) {
                            urlDisposable = null;
                            if (!stopped) {
                                player = new LivePlayer(Playback.this, owner.video, playUrl);
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) {
                            urlDisposable = null;
                            L.d(e);
                            retryScheduler.scheduleRetry(Playback.this, 0);
                        }
                    });
        }

        /** A new player replaces the failed one; the old one is let go once the new one runs. */
        void retry() {
            if (stopped) {
                return;
            }
            Recovery recovery = new Recovery(this);
            recovering = true;
            if (player != null) {
                player.stop();
            }
            start();
            handler.post(new ClearPendingRunnable(recovery));
        }

        /** Jumps to the live edge (after a pause the stream would lag behind). */
        void seekToLive() {
            if (player != null) {
                seekDisposable = Observable.just(0).subscribeWith(new PlaybackProgressObserver(this));
            }
        }

        /** Ends the playback; with fadeOnStop the cover fades in over the sound fading out first. */
        void stopPlayback() {
            if (stopped) {
                return;
            }
            stopped = true;
            dispose();
            if (player == null) {
                return;
            }
            if (fadeOnStop) {
                fadeDisposable = Observable.just(0).subscribeWith(new FadeInObserver(this));
            } else {
                player.stop();
                player = null;
            }
        }

        void showError(int what) {
            swipeView.showPlaybackError(owner, what);
        }

        void release() {
            stopped = true;
            dispose();
            if (fadeAnimator != null) {
                fadeAnimator.removeAllUpdateListeners();
                fadeAnimator.removeAllListeners();
                fadeAnimator.cancel();
                fadeAnimator = null;
            }
            if (player != null) {
                player.stop();
                player = null;
            }
        }

        private void dispose() {
            if (urlDisposable != null) {
                urlDisposable.dispose();
                urlDisposable = null;
            }
            if (seekDisposable != null) {
                seekDisposable.dispose();
                seekDisposable = null;
            }
            if (fadeDisposable != null) {
                fadeDisposable.dispose();
                fadeDisposable = null;
            }
        }
    }
}
