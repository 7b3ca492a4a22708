/*
 * Streaming-based recorder that, after the base stop, passes its NoOpEncoder buffer to processing
 * when recording was active and the state was not IDLE, then resets to IDLE.
 */
package com.vk.media.recorder;

import android.content.Context;

import com.vk.media.encoding.NoOpEncoder;
import com.vk.media.ext.streaming.StreamingRecorder;

public final class RewindRecorder extends StreamingRecorder {

    public RewindRecorder(Context context) {
        super(context, false);
    }

    private NoOpEncoder rewindBuffer = new NoOpEncoder();

    @Override
    public final RecordingType getRecordingType() {
        return RecordingType.REWIND;
    }

    @Override
    public final void stopRecording() {
        super.stopRecording();
        // Checked after super.stopRecording, so it sees the values the base stop left.
        if (recording && state != State.IDLE) {
            rewindBuffer.process(new RecordingCallback(this));
        }
        state = State.IDLE;
        recording = false;
    }

}
