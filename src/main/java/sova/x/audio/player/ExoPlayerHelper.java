/*
 * Plays one audio URL at a time through ExoPlayer behind the MediaPlayerHelperI interface, and
 * reports preparation, progress, completion and errors to a listener. Each play() tears down the
 * previous SimpleExoPlayer, builds a fresh one, and waits for the ready event in the player
 * listener before marking itself prepared. Until then seekTo fails and duration and position read
 * as 0. The state field holds what the caller asked for, and the wake lock is held only while that
 * is PLAYING. A 500 ms ProgressTimer pushes position and buffer percentage during playback, and
 * the data, extractor, track-selection and bandwidth factories are static and shared by every
 * instance.
 */
package sova.x.audio.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultAllocator;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.vk.analytics.eventtracking.VkTracker;
import com.vk.core.network.Network;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Request;

import sova.x.VKApplication;
import sova.x.audio.MusicTrack;
import sova.x.audio.player.exo.CachingDataSourceFactory;
import sova.x.audio.player.exo.NetworkDataSourceFactory;
import sova.x.audio.utils.PlaybackWakeLock;
import sova.x.audio.utils.ProgressTimer;
import sova.app.utils.L;

final class ExoPlayerHelper implements MediaPlayerHelperI {
    private static final Handler mainHandler;
    private static Call.Factory httpCallFactory;
    /**
     * Shared by the network data source and by every player built in initPlayer, so its bandwidth
     * estimate carries across tracks and instances.
     */
    private static final DefaultBandwidthMeter bandwidthMeter;
    private static final DataSource.Factory dataSourceFactory;
    private static final ExtractorsFactory extractorsFactory;
    private static final ExoTrackSelection.Factory trackSelectionFactory;  // Produces Track Selections that adapt to the available bandwidth.
    /**
     * Null after stop() until initPlayer() builds a new one, which is why calls outside the
     * prepared paths check it.
     */
    private SimpleExoPlayer player;
    @NonNull
    private PlayerState state;
    /**
     * Set when the player first reports ready for the current source and cleared by stop(); it
     * gates seeking, position, duration and the playWhenReady calls.
     */
    private boolean prepared;
    /**
     * Recorded from each newly built player; 0 means no id has been recorded yet.
     */
    private int audioSessionId;

    private ProgressTimer progressTimer;
    private Context context;
    private final int playerId;
    private final MediaPlayerHelperI.MediaPlayerHelperListener listener;
    private final PlaybackWakeLock wakeLock;
    /**
     * Stored by play() and returned by getCallback(); this class never invokes it.
     */
    private MediaPlayerHelperI.PlayCallback callback;

    static {
        mainHandler = new Handler(Looper.getMainLooper());
        // Each request is delegated to Network.getClient() at call time, so whichever client that
        // returns then is the one used.
        httpCallFactory = new Call.Factory() {
            @Override
            public final Call newCall(final Request request) {
                return Network.getClient().newCall(request);
            }
        };
        bandwidthMeter = new DefaultBandwidthMeter.Builder(VKApplication.appContext).build();
        // Network reads go through the caching factory, which wraps an OkHttp-backed network
        // factory carrying the app's user agent.
        dataSourceFactory = new CachingDataSourceFactory(VKApplication.appContext, bandwidthMeter, new NetworkDataSourceFactory(ExoPlayerHelper.httpCallFactory, Network.getInstance().getConfig().getUserAgent(), ExoPlayerHelper.bandwidthMeter));
        extractorsFactory = new DefaultExtractorsFactory();
        trackSelectionFactory = new AdaptiveTrackSelection.Factory();
    }

    /**
     * setState(STOPPED) releases the wake lock, and a player is built at once so an audio session
     * id exists before the first play().
     */
    ExoPlayerHelper(final Context context, final int playerId, final MediaPlayerHelperI.MediaPlayerHelperListener listener) {
        state = PlayerState.IDLE;
        this.context = context;
        this.playerId = playerId;
        this.listener = listener;
        wakeLock = new PlaybackWakeLock(context, MediaPlayerHelperI.class.getName());
        setState(PlayerState.STOPPED);
        initPlayer();
    }

    /**
     * State and wake lock are dropped first, then the player is released and nulled, so the next
     * play() builds a new one.
     */
    @Override
    public final void stop() {
        setState(PlayerState.STOPPED);
        wakeLock.release();
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        stopProgressTimer();
    }

    @Override
    @NonNull
    public final PlayerState getState() {
        return state;
    }

    @Override
    public final int getId() {
        return playerId;
    }

    @Override
    public final MediaPlayerHelperI.PlayCallback getCallback() {
        return callback;
    }

    /**
     * Every state change goes through here so the wake lock follows the state: acquired on
     * PLAYING, released on anything else.
     */
    private void setState(@NonNull PlayerState state) {
        this.state = state;
        if (this.state == PlayerState.PLAYING) {
            wakeLock.acquire();
        } else {
            wakeLock.release();
        }
    }

    @Override
    public final void reset() {
        stop();
    }

    @Override
    public final void play(@Nullable final MusicTrack track, final String url, @Nullable final MediaPlayerHelperI.PlayCallback playCallback) throws IOException {
        callback = playCallback;
        // Each call starts from a new player: stop() releases the old one and initPlayer() builds
        // another. prepare() only starts loading. State becomes PLAYING now, but playWhenReady is
        // set by the listener once the source is ready, so a pause() before then only records
        // PAUSED.
        stop();
        initPlayer();
        // A progressive source fetches the URL as one stream through the shared caching data
        // source and probes it with the default extractors.
        final ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory, extractorsFactory).createMediaSource(MediaItem.fromUri(Uri.parse(url)));
        player.setMediaSource(mediaSource);
        player.prepare();
        setState(PlayerState.PLAYING);
    }


    @Override
    public final boolean restart() {
        return seekTo(0);
    }

    /**
     * Returns false and does nothing until the source is prepared. The progress timer is restarted
     * around the seek; while paused it keeps running, but ProgressTicker reports nothing because
     * playWhenReady is false.
     */
    @Override
    public final boolean seekTo(final int offset) {
        if (prepared) {
            stopProgressTimer();
            player.seekTo(offset);
            startProgressTimer();
            return true;
        }
        return false;
    }

    @Override
    public final boolean resume() {
        // Only a PAUSED helper resumes. Before preparation only the state flips, and the ready
        // handler then starts playback because the state is PLAYING.
        if (state == PlayerState.PAUSED) {
            setState(PlayerState.PLAYING);
            if (prepared) {
                player.setPlayWhenReady(true);
                startProgressTimer();
            }
            return true;
        }
        return false;
    }

    @Override
    public final boolean pause() {
        // Only a PLAYING helper pauses; before preparation there is no player call, and the ready
        // handler later sees PAUSED and leaves playback off.
        if (state == PlayerState.PLAYING) {
            setState(PlayerState.PAUSED);
            if (prepared) {
                player.setPlayWhenReady(false);
            }
            stopProgressTimer();
            return true;
        }
        return false;
    }

    @Override
    public final long getDuration() {
        if (prepared) {
            return player.getDuration();
        }
        return 0L;
    }

    @Override
    public final long getPosition() {
        if (prepared) {
            return player.getCurrentPosition();
        }
        return 0L;
    }

    @Override
    public final void setVolume(final float v) {
        if (player == null) {
            return;
        }
        player.setVolume(v);
    }

    /**
     * Returns the id recorded by the latest initPlayer(). A player is built here only when no id
     * has been recorded, so after stop() the earlier id is returned without building a new player.
     */
    @Override
    public final int getAudioSessionId() {
        if (audioSessionId == 0) {
            initPlayer();
        }
        return audioSessionId;
    }

    /**
     * Fixed answers: this helper always reports seekable and never live.
     */
    @Override
    public final boolean isSeekable() {
        return true;
    }

    @Override
    public final boolean isLive() {
        return false;
    }

    private void initPlayer() {
        // Does nothing while a player exists, so the constructor, play() and getAudioSessionId()
        // can all call it.
        if (player == null) {
            final DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);
            // Buffers at least 480000 ms (8 min) and at most 600000 ms (10 min) ahead, and starts
            // playback after 2500 ms are buffered, or after 5000 ms following a rebuffer. Memory
            // is allocated in 1048576-byte (1 MiB) chunks, the byte target is left at -1, and time
            // thresholds take priority over size.
            final DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                    .setAllocator(new DefaultAllocator(true, 1048576))
                    .setBufferDurationsMs(480000, 600000, 2500, 5000)
                    .setTargetBufferBytes(-1)
                    .setPrioritizeTimeOverSizeThresholds(true)
                    .build();
            player = new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).setLoadControl(loadControl)
                    .setBandwidthMeter(bandwidthMeter).build();
            player.addListener(new Player.EventListener() {
                @Override
                public void onTimelineChanged(final Timeline timeline, final int reason) {
                }
                @Override
                public void onTracksChanged(final TrackGroupArray trackGroupArray, final TrackSelectionArray trackSelectionArray) {
                }
                @Override
                public void onLoadingChanged(final boolean b) {
                }
                @Override
                public void onPlayerStateChanged(final boolean playWhenReady, final int playbackState) {
                    // Events that arrive after stop() has nulled the player are ignored.
                    if (ExoPlayerHelper.this.player != null) {
                        // 4 is ExoPlayer's ended state. The player is torn down through reset()
                        // before onCompletion, so the listener sees a STOPPED helper with no
                        // player.
                        if (playbackState == 4) {
                            ExoPlayerHelper.this.reset();
                            ExoPlayerHelper.this.listener.onCompletion(ExoPlayerHelper.this);
                        }
                        // 3 is the ready state. The prepared flag makes this run once per source,
                        // not again after a rebuffer or seek. Playback starts only if the caller
                        // still wants PLAYING, and the duration is cast to int for onPrepared.
                        if (playbackState == 3 && !ExoPlayerHelper.this.prepared) {
                            ExoPlayerHelper.this.prepared = true;
                            if (ExoPlayerHelper.this.state == PlayerState.PLAYING) {
                                ExoPlayerHelper.this.player.setPlayWhenReady(true);
                                ExoPlayerHelper.this.startProgressTimer();
                            }
                            ExoPlayerHelper.this.listener.onPrepared(ExoPlayerHelper.this, (int) ExoPlayerHelper.this.player.getDuration());
                        }
                    }
                }
                @Override
                public void onRepeatModeChanged(final int repeatMode) {
                }
                @Override
                public void onShuffleModeEnabledChanged(final boolean b) {
                }
                @Override
                public void onPlayerError(final ExoPlaybackException e) {
                    // The player is torn down first, so every error leaves the helper STOPPED.
                    ExoPlayerHelper.this.reset();

                    // Only source errors are reported to the tracker
                    switch (e.type) {
                        case ExoPlaybackException.TYPE_SOURCE: {
                            try {
                                final Exception finalExc = e.getSourceException();
                                if (finalExc != null) {
                                    // For an unrecognized format, the message gets "|uri=" plus
                                    // the failing URI appended, and the original exception is kept
                                    // as the cause.
                                    final Exception exception = finalExc instanceof UnrecognizedInputFormatException ?
                                            new Exception(finalExc.getMessage() + "|uri=" + ((UnrecognizedInputFormatException) finalExc).uri, finalExc) :
                                            finalExc;
                                    VkTracker.INSTANCE.logException(exception);
                                }
                            } catch (final Exception exc) {
                                L.error(exc, new Object[0]);
                            }

                            break;
                        }
                    }
                    // Every error type reaches the listener, always as ErrorType.unknown.
                    ExoPlayerHelper.this.listener.onError(ExoPlayerHelper.this, MediaPlayerHelperI.MediaPlayerHelperListener.ErrorType.unknown);
                }
                @Override
                public void onPositionDiscontinuity(final int reason) {
                }
                @Override
                public void onPlaybackParametersChanged(final PlaybackParameters playbackParameters) {
                }
                @Override
                public void onSeekProcessed() {
                }
            });
            audioSessionId = player.getAudioSessionId();
        }
    }
    
    private void startProgressTimer() {
        // A timer is created only if none runs, so repeated calls keep a single timer ticking
        // every 500 ms.
        if (progressTimer == null) {
            progressTimer = new ProgressTimer(new ProgressTicker(), 500L);
            progressTimer.start(0L);
        }
    }

    private void stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer.stop();
            progressTimer = null;
        }
    }

    /**
     * Reports only while ExoPlayer is ready and set to play, so ticks during buffering or pause
     * are skipped; the buffered percentage runs from 0 to 100.
     */
    private final class ProgressTicker implements Runnable {
        @Override
        public final void run() {
            if (player.getPlaybackState() == Player.STATE_READY && player.getPlayWhenReady()) {
                listener.onProgress(ExoPlayerHelper.this, (int)player.getCurrentPosition());
                listener.onBufferingUpdate(ExoPlayerHelper.this, player.getBufferedPercentage());
            }
        }
    }
}
