/*
 * Immutable LpEvent value holding a dialog id, a tillMsgId bound and an optional unread count, all
 * fixed at construction and exposed as public final fields.
 */
package com.vk.im.engine.models.attachments;

import android.support.annotation.Nullable;

public final class MsgReadIncomingChangeLpEvent implements LpEvent
{
    public final int dialogId;
    public final int tillMsgId;
    /**
     * Boxed Integer so that null can stand for a count that was not supplied, as distinct from
     * zero.
     */
    @Nullable
    public final Integer countUnread;

    public MsgReadIncomingChangeLpEvent(int dialogId, int tillMsgId, @Nullable Integer countUnread)
    {
        this.dialogId = dialogId;
        this.tillMsgId = tillMsgId;
        this.countUnread = countUnread;
    }

    @Override
    public String toString()
    {
        return "MsgReadIncomingChangeLpEvent{" +
                "dialogId=" + dialogId +
                ", tillMsgId=" + tillMsgId +
                ", countUnread=" + countUnread +
                '}';
    }
}
