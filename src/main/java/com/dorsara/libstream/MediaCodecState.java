/*
 * Tracks a MediaCodec's lifecycle so that configure runs only from Uninitialized and start only
 * from Configured, while release works from any state. Subclasses set codec, codecCapabilities and
 * format before calling configure, which always sets the codec up as an encoder.
 */
package com.dorsara.libstream;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

abstract class MediaCodecState {

    MediaCodec codec;
    MediaCodecInfo.CodecCapabilities codecCapabilities;
    MediaFormat format;

    private enum State {
        Uninitialized,
        Configured,
        Executing,
        Released
    }

    private State state = State.Uninitialized;

    final void configure() {
        if (codec != null && state == State.Uninitialized) {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            state = State.Configured;
        }
    }

    final void start() {
        if (codec != null && state == State.Configured) {
            codec.start();
            state = State.Executing;
        }
    }

    final synchronized void release() {
        if (codec != null) {
            try {
                // stop is tried only while executing, and an IllegalStateException from it is
                // swallowed so that release still runs.
                if (codec != null && state == State.Executing) {
                    codec.stop();
                    state = State.Uninitialized;
                }
            } catch (IllegalStateException e) {
            }
            codec.release();
            state = State.Released;
            codec = null;
        }
        // These are cleared even when codec is already null.
        format = null;
        codecCapabilities = null;
    }
}
