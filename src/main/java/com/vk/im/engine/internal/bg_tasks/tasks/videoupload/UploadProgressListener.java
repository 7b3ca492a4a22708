/*
 * Maps chunk upload progress onto one chunk's slice of the overall scale and dispatches it as a
 * ProgressEvent, but only when the value grew.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.videoupload;

import com.vk.im.api.ProgressListener;
import com.vk.im.engine.EngineApi;
import com.vk.im.engine.event.ProgressEvent;

final class UploadProgressListener implements ProgressListener {

    private final EngineApi engine;

    private final int attachLocalId;

    private final int startPercent;

    private final int endPercent;

    private final int totalProgress;

    /**
     * Starts at startPercent, so this listener never dispatches the slice's own start value.
     */
    private int lastReported;

    public UploadProgressListener(EngineApi engine, int attachLocalId, int startPercent, int endPercent, int totalProgress) {
        this.engine = engine;
        this.attachLocalId = attachLocalId;
        this.startPercent = startPercent;
        this.endPercent = endPercent;
        this.totalProgress = totalProgress;
        lastReported = startPercent;
    }

    /**
     * Example: slice 433..716 with current 50 of 100 gives 433 + (int)(283 * 0.5) = 574, and a
     * later call mapping to 574 or less is dropped.
     */
    @Override
    public void onProgress(int current, int total) {
        float progress = (float) current / total;
        int delta = endPercent - startPercent;
        int progressPercent = (int) (delta * progress);
        int value = startPercent + progressPercent;
        if (value <= lastReported) {
            return;
        }

        lastReported = value;
        engine.dispatch(this, new ProgressEvent(attachLocalId, value, totalProgress));
    }
}
