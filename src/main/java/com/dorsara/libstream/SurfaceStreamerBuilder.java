/*
 * Builds a SurfaceStreamer for a given mode. After validate passes, it creates an audio encoder
 * config unless the mode is VIDEO_ONLY and a video encoder config unless it is AUDIO_ONLY. A null
 * config, or one whose codecInfo is null, counts as a failure. On success the streamer receives
 * the context, listener, encoder configs, user agent and raw configs; on failure any encoder
 * config already built is released and null is returned.
 */
package com.dorsara.libstream;

import android.annotation.TargetApi;
import android.util.Log;

/**
 * Streamer Builder
 */
@TargetApi(18)
@SuppressWarnings({"WeakerAccess", "unused"})
public final class SurfaceStreamerBuilder extends StreamerBuilderBase {
    /**
     * Build streamer with specified configurations
     *
     * @return SurfaceStreamer instance with specified configurations, null if validation failed
     */
    @SuppressWarnings("unchecked")
    public final SurfaceStreamer buildStreamer(Streamer.MODE mode) {
        // The instance is created before validation. Validation failure or an encoder failure
        // returns null.
        final SurfaceStreamer instance = new SurfaceStreamer(bufferSize);
        boolean isBuilt = validate();
        if (!isBuilt) {
            return null;
        }
        AudioEncoderConfig audioEncoderConfig = null;
        if (mode != Streamer.MODE.VIDEO_ONLY) {
            audioEncoderConfig = buildAudioConfig();
            // Both checks still run after a failure, so each failing side gets its own log line.
            if (audioEncoderConfig == null || audioEncoderConfig.codecInfo == null) {
                isBuilt = false;
                Log.e("BuilderSurface", "Build failed: can't create audio encoder");
            }
        }
        VideoEncoderConfig videoEncoderConfig = null;
        if (mode != Streamer.MODE.AUDIO_ONLY) {
            videoEncoderConfig = buildVideoConfig();
            if (videoEncoderConfig == null || videoEncoderConfig.codecInfo == null) {
                isBuilt = false;
                Log.e("BuilderSurface", "Build failed: can't create video encoder");
            }
        }
        // In AUDIO_ONLY mode the video encoder config passed here is null, and
        // SurfaceStreamer.prepareEncoder later tries to build one and throws if it cannot.
        if (isBuilt) {
            instance.setContext(context);
            instance.setListener(listener);
            instance.setVideoEncoderConfig(videoEncoderConfig);
            instance.setAudioEncoderConfig(audioEncoderConfig);
            instance.setUserAgent(userAgent);
            applyConfigs(instance);
        } else {
            // Each config is checked on its own, since one side may have been built before the
            // other failed.
            if (audioEncoderConfig != null) {
                audioEncoderConfig.release();
            }
            if (videoEncoderConfig != null) {
                videoEncoderConfig.release();
            }
        }
        return isBuilt ? instance : null;
    }
}
