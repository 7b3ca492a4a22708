/*
 * Records a short looping clip by copying camera frames into a VideoEncoder buffer, at most one
 * every 50 ms, and hands the buffer off for processing when recording stops. prepare configures
 * the encoder from the profile, and startRecording and setProfile both call it. State goes to
 * PREPARED on configuration, RECORDING on the first recorded frame, back to PREPARED after a stop,
 * and to IDLE on release. The max duration is kept at 2000 unless exactly 1000 is set.
 */
package com.vk.media.recorder;

import android.media.CamcorderProfile;

import com.vk.media.MediaUtils.FrameSize;
import com.vk.media.encoding.VideoEncoder;
import com.vk.media.frame.FrameData;
import com.vk.media.gles.EglBase;

public final class LoopRecorder extends FrameRecorder {

    private final VideoEncoder loopBuffer = new VideoEncoder();

    private long lastCaptureTime = 0;

    public LoopRecorder() {
        super.setMaxDuration(2000);
    }

    @Override
    public final RecordingType getRecordingType() {
        return RecordingType.LOOP;
    }

    @Override
    public final boolean prepare() {
        // Already configured, so reconfiguring is skipped.
        if (state == State.PREPARED && loopBuffer.isConfigured()) {
            return true;
        }
        // Set to IDLE first so a failed configure leaves the recorder idle. The base prepare
        // result is returned either way.
        state = State.IDLE;
        if (loopBuffer.configure(profile)) {
            state = State.PREPARED;
            onPrepared();
        }
        return super.prepare();
    }

    @Override
    public final boolean startRecording() {
        // Cleared before prepare, then set from whether the encoder started on outputFile.
        recording = false;
        prepare();
        recording = loopBuffer.start(outputFile);
        new StringBuilder("start: state=").append(state).append(" recording=").append(recording);
        return recording;
    }

    @Override
    public final void setProfile(CamcorderProfile profile) {
        super.setProfile(profile);
        // The frame store is configured before prepare configures the encoder itself.
        loopBuffer.getFrames().configure(profile);
        prepare();
    }

    @Override
    public final void release() {
        // stopRecording leaves state PREPARED, so IDLE is set after it.
        stopRecording();
        state = State.IDLE;
        loopBuffer.reset();
    }

    @Override
    protected final void onFrame(FrameData frameData, EglBase eglBase, FrameSize size) {
        // Drops frames while the encoder is still processing a previous clip, while idle, or when
        // there is no frame.
        if (loopBuffer.isRunning() || state == State.IDLE || frameData == null) {
            return;
        }
        if (recording) {
            onRecordingFrame();
            state = State.RECORDING;
            long now = System.nanoTime();
            // delta is the time since the last capture minus 50 ms, and a frame is taken when it
            // is non-negative. Moving lastCaptureTime to now minus delta, rather than to now,
            // keeps a fixed 50 ms grid. Example: last at 1000 ms and now 1070 ms give delta 20 ms,
            // the new last is 1050 ms, and the next frame is due at 1100 ms.
            long delta = now - lastCaptureTime - 50000000L;
            if (delta >= 0) {
                lastCaptureTime = lastCaptureTime == 0 ? now : now - delta;
                loopBuffer.getFrames().submitFrame(frameData);
            }
            // Runs for every recording frame, including those not captured, so the duration limit
            // is checked each frame.
            onTick(now);
        }
    }

    @Override
    protected final boolean onTick(long time) {
        if (!super.onTick(time)) {
            onMaxDurationReached();
            stopRecording();
            return false;
        }
        return true;
    }

    @Override
    public final void setMaxDuration(int duration) {
        // Any value but 1000 becomes 2000; for example 5000 becomes 2000.
        super.setMaxDuration(duration != 1000 ? 2000 : duration);
    }

    @Override
    public final void stopRecording() {
        long duration = getRecordingDuration();
        super.stopRecording();
        // Kept before clearing, so processing below still knows a recording was active.
        boolean isRecording = this.recording;
        this.recording = false;
        lastCaptureTime = 0;
        // A zero duration skips the limit reset, the frame stop and processing.
        if (duration != 0) {
            new StringBuilder("stop: recording=").append(this.recording).append(" state=").append(state).append(" duration=")
                    .append(duration);
            // Each stop restores the limit to 2000, undoing a 1000 setting.
            super.setMaxDuration(2000);
            loopBuffer.getFrames().stop();
            if (isRecording && !loopBuffer.isRunning() && state != State.IDLE) {
                // Clips shorter than 1000 are dropped. Processing also needs an active recording,
                // an idle encoder and a non-idle state.
                if (duration >= 1000) {
                    loopBuffer.process(new RecordingCallback(this));
                }
            }
        }
        state = State.PREPARED;
    }

    @Override
    public final boolean isLooping() {
        return true;
    }

}
