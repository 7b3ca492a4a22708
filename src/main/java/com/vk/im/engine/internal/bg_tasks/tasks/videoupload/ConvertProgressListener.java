/*
 * Maps conversion progress, reported as current of total, onto the slice startPercent..endPercent
 * of an overall scale. It dispatches each value as a ProgressEvent for the attachment.
 */
package com.vk.im.engine.internal.bg_tasks.tasks.videoupload;

import com.vk.im.engine.EngineApi;
import com.vk.im.engine.event.ProgressEvent;
import com.vk.im.engine.internal.OnChangeListener;

final class ConvertProgressListener implements OnChangeListener {

    private final EngineApi engine;

    private final int attachLocalId;

    private final int startPercent;

    private final int endPercent;

    private final int totalProgress;

    public ConvertProgressListener(EngineApi engine, int attachLocalId, int startPercent, int endPercent, int totalProgress) {
        this.engine = engine;
        this.attachLocalId = attachLocalId;
        this.startPercent = startPercent;
        this.endPercent = endPercent;
        this.totalProgress = totalProgress;
    }

    /**
     * Every call is dispatched, with no filtering. Example: start 0, end 150, current 40 of 100
     * gives 0 + (int)(150 * 0.4) = 60 of 1000.
     */
    @Override
    public void onProgress(int current, int total) {
        float progress = (float) current / total;
        int delta = endPercent - startPercent;
        int progressPercent = (int) (delta * progress);
        int value = startPercent + progressPercent;
        engine.dispatch(this, new ProgressEvent(attachLocalId, value, totalProgress));
    }
}
