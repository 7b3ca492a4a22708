package com.vk.media.recorder;

import com.vk.media.camera.CameraRender;

/**
 * A recorder that the camera's renderer feeds (RecorderFactory.create): it keeps the recording's
 * clock while it records (a tick every 100 ms ends it at the maximum duration) and tells the
 * listeners where the recording stands.
 */
public abstract class BaseRecorder extends RecorderBase {
    private static final long TICK_MS = 100;

    protected CameraRender render;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (recording && onTick(System.nanoTime())) {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    public final void setRender(CameraRender render) {
        this.render = render;
    }

    @Override
    public boolean isRecording() {
        return recording;
    }

    /** Drops what the recorder has set up; it is prepared again before the next recording. */
    protected void reset() {
        state = State.IDLE;
    }

    @Override
    public void stopRecording() {
        handler.removeCallbacks(ticker);
        if (recording) {
            onStopRequested();
        }
        resetClock();
    }

    protected final void onRecordingLimitReached() {
        onMaxDurationReached();
    }

    protected final void notifyPrepared() {
        notifyInfo(-1000, 0);
    }

    /** The recording runs: its clock starts and the listeners hear it. */
    protected final void notifyRecordingStarted() {
        onRecordingStarted();
        handler.removeCallbacks(ticker);
        handler.postDelayed(ticker, TICK_MS);
    }

    /** A stream's server took the recording. */
    protected final void notifyConnectionRecord() {
        notifyRecordingStarted();
    }

    /** A stream's connection came up or was lost (the camera restarts the recorder then). */
    protected final void notifyConnection(boolean connected) {
        if (!connected) {
            notifyInfo(-1001, 0);
        }
    }
}
