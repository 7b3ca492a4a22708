/*
 * Collects a context, listener, audio and video encoder settings and a user agent through setters,
 * then gives subclasses helpers that check this state, build encoders and copy the settings onto a
 * streamer. The validity check logs every missing requirement instead of stopping at the first
 * one, so one failed build reports all problems together. The encoder helpers return null when the
 * matching settings were never set, and callers must still check the built encoder itself.
 */
package com.vk.media.recorder.impl;

import android.content.Context;
import android.util.Log;

public abstract class BaseStreamerBuilder {
    private static final String TAG = "f";
    protected com.vk.media.recorder.impl.utils.EncoderSettings.AudioSettings audioSettings;
    protected Context context;
    protected Streamer.StreamerListener listener;
    protected final int maxQueueSize = 70;
    /**
     * Subclasses pass this to the streamer they create; the default is 200, and useLowQuality
     * lowers it to 80.
     */
    protected int chunkSize = 200;
    protected String userAgent = "UA-com.vk.media";
    protected com.vk.media.recorder.impl.utils.EncoderSettings.VideoSettings videoSettings;

    public final void setContext(Context paramContext) {
        this.context = paramContext;
    }

    public final void setListener(Streamer.StreamerListener paramStreamerListener) {
        this.listener = paramStreamerListener;
    }

    public final void setAudioSettings(com.vk.media.recorder.impl.utils.EncoderSettings.AudioSettings paramAudioSettings) {
        this.audioSettings = paramAudioSettings;
    }

    public final void setVideoSettings(com.vk.media.recorder.impl.utils.EncoderSettings.VideoSettings paramVideoSettings) {
        this.videoSettings = paramVideoSettings;
    }

    // The argument is ignored; the chunk size is always switched to 80.
    public final void useLowQuality(int paramInt) {
        this.chunkSize = 80;
    }

    /**
     * Returns null and logs when no video settings were set; otherwise returns whatever
     * VideoEncoderBuilder.build() gives, which may itself be null or lack a codec.
     */
    protected final VideoEncoder buildVideoConfig() {
        if (this.videoSettings == null) {
            Log.e(TAG, "Build failed: video config is null");
            return null;
        }
        VideoEncoderBuilder localVideoEncoderBuilder = new VideoEncoderBuilder();
        localVideoEncoderBuilder.setSettings(this.videoSettings);
        return localVideoEncoderBuilder.build();
    }

    /**
     * Mirrors buildVideoConfig for audio: null settings give a logged null result.
     */
    protected final AudioEncoder buildAudioConfig() {
        if (this.audioSettings == null) {
            Log.e(TAG, "Build failed: audio config is null");
            return null;
        }
        AudioEncoderBuilder localAudioEncoderBuilder = new AudioEncoderBuilder();
        localAudioEncoderBuilder.setSettings(this.audioSettings);
        return localAudioEncoderBuilder.build();
    }

    /**
     * Copies both settings as they stand, including null ones for a mode that skipped that track.
     */
    protected final void applyTo(Streamer paramStreamer) {
        paramStreamer.setAudioSettings(this.audioSettings);
        paramStreamer.setVideoSettings(this.videoSettings);
    }

    protected final boolean isValid() {
        // Each check below runs and logs on its own, so a null context plus a null listener gives
        // two log lines and a false result.
        boolean valid = true;
        if (this.context == null) {
            Log.e(TAG, "Build failed: context is null");
            valid = false;
        }
        if (this.userAgent == null) {
            Log.e(TAG, "Build failed: user agent is null");
            valid = false;
        }
        if (this.listener == null) {
            Log.e(TAG, "Build failed: Listener is null");
            valid = false;
        }
        // The handler is only checked when a listener exists, which avoids calling getHandler() on
        // null; a listener whose handler is null still fails the build.
        if ((this.listener != null) && (this.listener.getHandler() == null)) {
            Log.e(TAG, "Build failed: Listener.getHandler() must return nonnull handler");
            valid = false;
        }
        return valid;
    }
}
