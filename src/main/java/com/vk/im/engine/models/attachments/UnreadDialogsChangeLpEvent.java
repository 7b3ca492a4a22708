/*
 * Immutable LpEvent wrapping a single unread count as a public final int that the constructor sets
 * once.
 */
package com.vk.im.engine.models.attachments;

public final class UnreadDialogsChangeLpEvent implements LpEvent
{
    public final int unreadCount;

    public UnreadDialogsChangeLpEvent(int unreadCount)
    {
        this.unreadCount = unreadCount;
    }

    @Override
    public String toString()
    {
        return "UnreadDialogsChangeLpEvent{" +
                "unreadCount=" + unreadCount +
                '}';
    }
}
