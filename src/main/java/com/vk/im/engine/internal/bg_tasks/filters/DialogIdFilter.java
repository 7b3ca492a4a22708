/*
 * Widens one int dialog id to long, keeps it in a one-element collection and tests each video
 * upload task's dialog id against it.
 */
package com.vk.im.engine.internal.bg_tasks.filters;

import com.vk.im.engine.internal.bg_tasks.BgTask;
import com.vk.im.engine.internal.bg_tasks.TaskFilter;
import com.vk.im.engine.internal.bg_tasks.tasks.videoupload.MsgVideoUploadTask;

import java.util.Collection;
import java.util.Collections;

/**
 * Matches only MsgVideoUploadTask tasks whose dialog id equals the given one. Every other task type
 * is rejected.
 */
public final class DialogIdFilter implements TaskFilter {

    private final Collection<Long> dialogIds;

    public DialogIdFilter(int dialogId) {
        this.dialogIds = Collections.singleton((long) dialogId);
    }

    @Override
    public final boolean accept(BgTask task) {
        if (task instanceof MsgVideoUploadTask) {
            final MsgVideoUploadTask videoTask = (MsgVideoUploadTask) task;
            for (Long dialogId : dialogIds) {
                // The cast widens the task's id to long before boxing, so both sides are Long;
                // Long.equals returns false for any Integer argument. With id 5, a task in dialog
                // 5 matches.
                if (dialogId.equals((long) videoTask.getDialogId())) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
