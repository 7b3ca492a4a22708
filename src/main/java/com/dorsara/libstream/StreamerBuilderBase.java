/*
 * Collects a context, listener, user agent, buffer size and raw audio and video configs through
 * setters, for subclasses that assemble a Streamer. Before building, a subclass calls validate to
 * check the context, user agent, listener and listener handler. buildAudioConfig and
 * buildVideoConfig turn the raw configs into encoder configs and return null when the raw config
 * is missing. applyConfigs then copies the raw configs onto the created streamer.
 */
package com.dorsara.libstream;

import android.content.Context;
import android.util.Log;

/**
 * Base class for streamer builders
 */
@SuppressWarnings("WeakerAccess")
public abstract class StreamerBuilderBase {
    protected Context context;
    protected String userAgent;
    protected AudioConfig audioConfig;
    protected VideoConfig videoConfig;
    protected Streamer.Listener listener;
    /**
     * Defaults to 200; SurfaceStreamerBuilder passes it to the SurfaceStreamer constructor, whose
     * parameter takes it as a buffer duration in milliseconds.
     */
    protected int bufferSize;
    /**
     * Fixed at 70 by the constructor; being final, subclasses cannot change it afterwards.
     */
    protected final int defaultQuality;

    public StreamerBuilderBase() {
        userAgent = "Larix/1.0.32";
        bufferSize = 200;
        defaultQuality = 70;
    }

    /**
     * Reference to application context
     *
     * @param context application context
     */
    public final void setContext(Context context) {
        this.context = context;
    }

    /**
     * Reference to object implementing Streamer listener
     *
     * @param listener streamer listener
     */
    public final void setListener(Streamer.Listener listener) {
        this.listener = listener;
    }

    /**
     * Set audio config
     *
     * @param audioConfig audio config
     */
    public final void setAudioConfig(AudioConfig audioConfig) {
        this.audioConfig = audioConfig;
    }

    /**
     * Set video config
     *
     * @param videoConfig video config
     */
    public final void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    /**
     * Set buffer size
     *
     * @param bufferSize requested buffer size
     */
    public final void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    /**
     * Logs and returns null when no video config was set; otherwise returns the result of
     * VideoEncoderConfigBuilder.build, which callers also check for null.
     */
    protected final VideoEncoderConfig buildVideoConfig() {
        if (videoConfig == null) {
            Log.e("StreamerBuilder", "Build failed: video config is null");
            return null;
        }
        VideoEncoderConfigBuilder configBuilder = new VideoEncoderConfigBuilder();
        configBuilder.setVideoConfig(videoConfig);
        VideoEncoderConfig result = configBuilder.build();
        return result;
    }

    /**
     * Same contract as buildVideoConfig, for the audio side.
     */
    protected final AudioEncoderConfig buildAudioConfig() {
        if (audioConfig == null) {
            Log.e("StreamerBuilder", "Build failed: audio config is null");
            return null;
        }
        AudioEncoderConfigBuilder configBuilder = new AudioEncoderConfigBuilder();
        configBuilder.setAudioConfig(audioConfig);
        AudioEncoderConfig result = configBuilder.build();
        return result;
    }

    /**
     * Passes the raw configs as set, including null ones, to the streamer.
     */
    protected final void applyConfigs(Streamer streamer) {
        streamer.setAudioConfig(audioConfig);
        streamer.setVideoConfig(videoConfig);
    }

    /**
     * Runs every check instead of stopping at the first failure, so one call logs every missing
     * piece; returns true only when all checks pass.
     */
    protected final boolean validate() {
        boolean result = true;
        if (context == null) {
            result = false;
            Log.e("StreamerBuilder", "Build failed: context is null");
        }
        if (userAgent == null) {
            result = false;
            Log.e("StreamerBuilder", "Build failed: user agent is null");
        }
        if (listener == null) {
            result = false;
            Log.e("StreamerBuilder", "Build failed: Listener is null");
        }
        // The handler is checked only when a listener exists, so a missing listener logs one
        // error, not two.
        if (listener != null && listener.getHandler() == null) {
            result = false;
            Log.e("StreamerBuilder", "Build failed: Listener.getHandler() must return nonnull handler");

        }
        return result;
    }
}
