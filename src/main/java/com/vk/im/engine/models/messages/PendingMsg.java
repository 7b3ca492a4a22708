package com.vk.im.engine.models.messages;

/**
 * A mark-as-read not yet sent to the server: the task that sends it, the dialog and the message
 * read up to (a row of pending_mark_as_read).
 */
public final class PendingMsg {
    public int taskId;
    public int dialogId;
    public int tillMsgVkId;
}
