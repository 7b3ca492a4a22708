/*
 * Builds a VideoStreamer from the base builder's state for a given mode, creating only the
 * encoders that mode needs. The result is null when the base state is invalid or any required
 * encoder fails, and encoders already created on the failing path are released first.
 */
package com.vk.media.recorder.impl;

import android.annotation.TargetApi;
import android.util.Log;

@TargetApi(18)
public class StreamerBuilder extends BaseStreamerBuilder {
    private static final String TAG = "h";

    public final VideoStreamer createStreamer(Streamer.MODE paramMODE) {
        // The streamer is created before validation, using the current chunk size, and is simply
        // dropped if any check fails.
        VideoStreamer videoStreamer = new VideoStreamer(this.chunkSize);
        boolean validBuild = isValid();
        AudioEncoder audioEncoder = null;
        VideoEncoder videoEncoder = null;
        if (!validBuild) {
            videoStreamer = null;
        } else {
            boolean validBuild1 = true;

            // VIDEO_ONLY skips the audio encoder, AUDIO_ONLY skips the video encoder, and other
            // modes build both.
            if (paramMODE != Streamer.MODE.VIDEO_ONLY) {
                audioEncoder = buildAudioConfig();
                // An encoder object whose codec is null counts as a failure, like a null encoder.
                if ((audioEncoder == null) || (audioEncoder.codec == null)) {
                    Log.e(TAG, "Build failed: can't create audio encoder");
                    validBuild1 = false;
                }
            }
            if (paramMODE != Streamer.MODE.AUDIO_ONLY) {
                videoEncoder = buildVideoConfig();
                if ((videoEncoder == null) || (videoEncoder.codec == null)) {
                    Log.e(TAG, "Build failed: can't create video encoder");
                    validBuild1 = false;
                }
            }
            // A track skipped by the mode leaves its encoder null, and that null is passed to the
            // streamer.
            if (validBuild1) {
                videoStreamer.setContext(this.context);
                videoStreamer.setListener(this.listener);
                videoStreamer.setVideoEncoder(videoEncoder);
                videoStreamer.setAudioEncoder(audioEncoder);
                videoStreamer.setUserAgent(this.userAgent);
                applyTo(videoStreamer);
                return videoStreamer;
            }
            // Encoders are released and no streamer is returned.
            if (audioEncoder != null) {
                audioEncoder.release();
            }
            if (videoEncoder != null) {
                videoEncoder.release();
            }
            videoStreamer = null;
        }
        return videoStreamer;
    }
}
