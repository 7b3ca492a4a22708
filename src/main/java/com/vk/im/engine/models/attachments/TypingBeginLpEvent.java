/*
 * Immutable LpEvent pairing a dialog id with a Member; both fields are fixed in the constructor
 * and printed by toString.
 */
package com.vk.im.engine.models.attachments;

import com.vk.im.engine.models.Member;

public final class TypingBeginLpEvent implements LpEvent
{
    public final int dialogId;
    public final Member member;

    public TypingBeginLpEvent(int dialogId, Member member)
    {
        this.dialogId = dialogId;
        this.member = member;
    }

    @Override
    public String toString()
    {
        return "TypingBeginLpEvent{" +
                "dialogId=" + dialogId +
                ", member=" + member +
                '}';
    }
}
