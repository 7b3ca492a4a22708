/*
 * Builds a set of message local ids, each widened from int to long, from either one id or an
 * IntCollection. A video upload task is accepted when its message local id is in that set.
 */
package com.vk.im.engine.internal.bg_tasks.filters;

import android.support.v4.util.ArraySet;

import com.vk.im.engine.internal.bg_tasks.BgTask;
import com.vk.im.engine.internal.bg_tasks.TaskFilter;
import com.vk.im.engine.internal.bg_tasks.tasks.videoupload.MsgVideoUploadTask;
import com.vk.im.engine.utils.collection.IntCollection;

import java.util.Collections;
import java.util.Set;

/**
 * Matches only MsgVideoUploadTask tasks whose message local id is in the set. Other task types never
 * match.
 */
public final class MsgLocalIdFilter implements TaskFilter {

    private final Set<Long> msgLocalIds;

    public MsgLocalIdFilter(int msgLocalId) {
        this.msgLocalIds = Collections.singleton((long) msgLocalId);
    }

    public MsgLocalIdFilter(IntCollection msgLocalIds) {
        // The set is sized to the collection's count up front; repeated ids collapse to one entry.
        this.msgLocalIds = new ArraySet<>(msgLocalIds.size());
        for (int i = 0; i < msgLocalIds.size(); i++) {
            this.msgLocalIds.add((long) msgLocalIds.get(i));
        }
    }

    @Override
    public final boolean accept(BgTask task) {
        if (task instanceof MsgVideoUploadTask) {
            final MsgVideoUploadTask videoTask = (MsgVideoUploadTask) task;
            // The cast makes the lookup key a Long, since an Integer would never equal the stored
            // Longs. With ids {3, 7}, message 7 matches and message 4 does not.
            return msgLocalIds.contains((long) videoTask.getMsgLocalId());
        }
        return false;
    }
}
