/*
 * Streamer variant that takes video from a Surface. prepareEncoder lazily wraps the stream output
 * in a SurfaceVideoEncoder and makes it the video source; getSurface returns that encoder's
 * surface, stopEncoder stops it, and release drops it. getSurface returns null until
 * prepareEncoder has succeeded.
 */
package com.vk.media.recorder.impl;

import android.annotation.TargetApi;
import android.view.Surface;

@TargetApi(18)
public class VideoStreamer extends Streamer {
    private static final String TAG = "g";
    private SurfaceVideoEncoder surfaceEncoder;

    protected VideoStreamer(int paramInt) {
        setChunkSize(paramInt);
    }

    public final void prepareEncoder() {
        // A second call keeps the existing surface encoder and returns without rebuilding.
        if (this.surfaceEncoder != null) {
            return;
        }
        if (this.streamOutput == null) {
            throw new IllegalStateException("After release(), the streamer is no longer available");
        }
        // If the builder skipped video, as in AUDIO_ONLY mode, the encoder is built here from
        // videoSettings; a null build result throws.
        if (this.videoEncoder == null) {
            VideoEncoderBuilder localVideoEncoderBuilder = new VideoEncoderBuilder();
            localVideoEncoderBuilder.setSettings(this.videoSettings);
            this.videoEncoder = localVideoEncoderBuilder.build();
            if (this.videoEncoder == null) {
                throw new RuntimeException("EncoderVideo is null, check if streamer was built with AUDIO_ONLY mode");
            }
        }
        this.surfaceEncoder = new SurfaceVideoEncoder(this.streamOutput, this.listener);
        this.surfaceEncoder.setEncoder(this.videoEncoder);
        // From here on the surface encoder is the streamer's video source.
        this.videoSource = this.surfaceEncoder;
    }

    public final Surface getSurface() {
        if (this.surfaceEncoder != null) {
            return this.surfaceEncoder.getSurface();
        }
        return null;
    }

    public final void stopEncoder() {
        if (this.surfaceEncoder != null) {
            this.surfaceEncoder.stop();
        }
    }

    @Override
    public final void release() {
        super.release();
        this.surfaceEncoder = null;
    }
}
