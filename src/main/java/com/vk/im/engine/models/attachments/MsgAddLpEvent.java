/*
 * Immutable LpEvent model holding a peer id, a message id, a message and an optional bot keyboard;
 * every field is set once in the constructor and read directly.
 */
package com.vk.im.engine.models.attachments;

import android.support.annotation.Nullable;

import com.vk.im.engine.models.conversations.BotKeyboard;
import com.vk.im.engine.models.messages.Msg;

public final class MsgAddLpEvent implements LpEvent
{
    public final int peerId;
    public final int msgVkId;
    public final Msg msg;
    /**
     * Null when no keyboard comes with the message; toString does not print this field.
     */
    @Nullable
    public final BotKeyboard botKeyboard;

    public MsgAddLpEvent(int peerId, int msgVkId, Msg msg, @Nullable BotKeyboard botKeyboard)
    {
        this.peerId = peerId;
        this.msgVkId = msgVkId;
        this.msg = msg;
        this.botKeyboard = botKeyboard;
    }

    @Override
    public String toString()
    {
        return "MsgAddLpEvent{" +
                "peerId=" + peerId +
                ", msgVkId=" + msgVkId +
                ", msg=" + msg +
                '}';
    }
}
