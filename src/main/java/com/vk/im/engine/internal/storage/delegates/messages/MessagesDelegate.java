/*
 * Entry point for message storage that builds three sub-delegates over one StorageContext: message
 * entries, history and pending items. They are created once in the constructor and shared through
 * the getters. getStats reads the current row count of the messages table directly from the
 * database.
 */
package com.vk.im.engine.internal.storage.delegates.messages;

import android.database.DatabaseUtils;

import com.vk.im.engine.internal.storage.StorageContext;
import com.vk.im.engine.internal.storage.delegates.messages.entry.MessageEntryStorage;
import com.vk.im.engine.internal.storage.delegates.messages.history.MessagesHistoryDelegate;
import com.vk.im.engine.internal.storage.delegates.messages.pending.PendingMsgsDelegate;

public final class MessagesDelegate
{
    private final MessageEntryStorage entryDelegate;
    private final MessagesHistoryDelegate historyDelegate;
    private final PendingMsgsDelegate pendingDelegate;
    private final StorageContext storageContext;

    public MessagesDelegate(StorageContext storageContext)
    {
        this.storageContext = storageContext;
        entryDelegate = new MessageEntryStorage(storageContext);
        historyDelegate = new MessagesHistoryDelegate(storageContext);
        pendingDelegate = new PendingMsgsDelegate(storageContext);
    }

    public final MessageEntryStorage getEntryDelegate()
    {
        return entryDelegate;
    }

    public final MessagesHistoryDelegate getHistoryDelegate()
    {
        return historyDelegate;
    }

    public final PendingMsgsDelegate getPendingDelegate()
    {
        return pendingDelegate;
    }

    /** The stored messages' figures (MsgCountTracker reports the count). */
    public final Stats getStats()
    {
        // queryNumEntries counts every row of messages with no filter, and a fresh Stats is built
        // on each call, so the value is never cached.
        return new Stats(DatabaseUtils.queryNumEntries(storageContext.getDatabase(), "messages"));
    }

    /**
     * Immutable snapshot; the package-private constructor limits creation to this package.
     */
    public static final class Stats
    {
        public final long count;

        Stats(long count)
        {
            this.count = count;
        }
    }
}
