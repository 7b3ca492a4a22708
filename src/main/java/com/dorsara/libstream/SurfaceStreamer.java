/*
 * A streamer whose video encoder takes its frames from an input Surface. prepareEncoder lazily
 * creates a SurfaceEncoder from the video encoder config, building that config from videoConfig if
 * the builder supplied none, and installs it as the streamer's encoder. getInputSurface returns
 * null and drainEncoder does nothing until then, and release clears the encoder.
 */
package com.dorsara.libstream;

import android.annotation.TargetApi;
import android.view.Surface;

@TargetApi(18)
public final class SurfaceStreamer extends Streamer {
    private SurfaceEncoder surfaceEncoder;

    protected SurfaceStreamer(int bufferDurationMs) {
        super();
        setBufferSize(bufferDurationMs);
    }

    public final void prepareEncoder() {
        // Repeated calls keep the existing encoder.
        if (surfaceEncoder != null) {
            return;
        }
        if (context == null) {
            throw new IllegalStateException("After release(), the streamer is no longer available");
        }
        // Reached in AUDIO_ONLY builds, where the builder left this config null.
        if (videoEncoderConfig == null) {
            VideoEncoderConfigBuilder configBuilder = new VideoEncoderConfigBuilder();
            configBuilder.setVideoConfig(videoConfig);
            videoEncoderConfig = configBuilder.build();
            if (videoEncoderConfig == null) {
                throw new RuntimeException("VideoEncoder is null, check if streamer was built with AUDIO_ONLY mode");
            }
        }
        surfaceEncoder = new SurfaceEncoder(context, handler);
        surfaceEncoder.setVideoEncoderConfig(videoEncoderConfig);
        // The same object is also stored in the inherited encoder field.
        encoder = surfaceEncoder;
    }

    public final Surface getInputSurface() {
        return surfaceEncoder != null ? surfaceEncoder.getInputSurface() : null;
    }

    public final void drainEncoder() {
        if (surfaceEncoder != null) {
            surfaceEncoder.drain();
        }
    }

    @Override
    public final void release() {
        super.release();
        surfaceEncoder = null;
    }
}
