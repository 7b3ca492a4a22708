package com.vk.media.recorder;

import com.vk.media.encoding.BackgroundProcessor;

/**
 * Follows the processing of a recorded clip (a loop's or a rewind's encoding) for its recorder's
 * listeners: -1002 when it starts, -1003 when the clip is ready, error -1003 when it failed.
 */
final class RecordingCallback implements BackgroundProcessor.ProcessListener {
    private final RecorderBase recorder;

    RecordingCallback(RecorderBase recorder) {
        this.recorder = recorder;
    }

    @Override
    public void onStart() {
        recorder.notifyInfo(-1002, 0);
    }

    @Override
    public void onComplete(boolean success) {
        if (success) {
            recorder.notifyInfo(-1003, 0);
        } else {
            recorder.notifyError(-1003, true);
        }
    }
}
