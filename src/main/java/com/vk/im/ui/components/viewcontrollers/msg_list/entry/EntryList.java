package com.vk.im.ui.components.viewcontrollers.msg_list.entry;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.im.engine.models.attaches.Attach;
import com.vk.im.engine.models.dialogs.Dialog;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.engine.models.messages.MsgHistory;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered adapter rows built from a message history, plus the scope date they were built for.
 */
public final class EntryList {
    // common
    @NonNull
    private final List<AdapterEntry> entries;
    public long scopeDate;

    public EntryList() {
        entries = new ArrayList<>();
    }

    /**
     * @param history      исходные сообщения
     * @param maxMsgIdFrom макисмальный идентификатор сообщения, с которого строить список
     */
    public EntryList(@NonNull MsgHistory history, int maxMsgIdFrom) {
        this(EntryBuilder.INSTANCE.buildEntries(history, Integer.MAX_VALUE), 0);
    }

    /**
     * @param history      исходные сообщения
     * @param maxMsgIdFrom макисмальный идентификатор сообщения, с которого строить список
     * @param scopeDate    начальная дата
     */
    public EntryList(@NonNull MsgHistory history, int maxMsgIdFrom, long scopeDate) {
        this(EntryBuilder.INSTANCE.buildEntries(history, maxMsgIdFrom), scopeDate);
    }

    /**
     * @param data      исходные данные для формирования адаптера
     * @param scopeDate начальная дата
     */
    private EntryList(@NonNull List<AdapterEntry> data, long scopeDate) {
        // Copies the rows into a list of its own, so clear() here does not touch data. The
        // AdapterEntry objects themselves stay shared.
        entries = new ArrayList<>();
        entries.addAll(data);

        this.scopeDate = scopeDate;
    }

    public final boolean isEmpty() {
        return entries.isEmpty();
    }

    public final int size() {
        return entries.size();
    }

    /**
     * Gives -1 when the list is empty.
     */
    public final int lastIndex() {
        return size() - 1;
    }

    public final AdapterEntry get(int index) {
        return entries.get(index);
    }

    @Nullable
    public final AdapterEntry getOrNull(int index) {
        // Out-of-range indices, negative ones included, give null instead of throwing.
        if (index < 0 || index >= entries.size()) {
            return null;
        }
        return entries.get(index);
    }

    public final void clear() {
        this.entries.clear();
    }

    /**
     * @param vkId идентификатор сообщения
     * @return индекс первого сообщения из диалога с идентификатором >= vkId или -1
     */
    public final int indexOfFirstMsgFrom(int vkId) {
        // Rows without a msg are skipped. The first match in list order wins.
        for (int i = 0; i < size(); ++i) {
            final Msg msg = get(i).msg;
            if (msg != null) {
                if (msg.getVkId() >= vkId) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @param dialog диалог
     * @return индекс первого непрочитанного сообщения или -1
     */
    public final int findLastUnreadIndex(Dialog dialog) {
        // ищем первое непрочитанное с конца
        int lastUnreadIndex = -1;
        // Walking from the end, outgoing messages are skipped and the first read incoming one
        // stops the scan. The result is the earliest unread incoming message after the last read
        // one.
        for (int i = size() - 1; i >= 0; --i) {
            final AdapterEntry e = get(i);
            final Msg msg = e.msg;
            if (msg == null) {
                continue;
            }

            final boolean out = msg.isOutgoing();

            final boolean read = dialog.isRead(msg);

            if (out) {
                continue;
            }

            if (read) {
                break;
            }

            lastUnreadIndex = i;
        }

        // если перед сообщением стоит заголовок, возвращаем его индекс
        AdapterEntry footerEntry = getOrNull(lastUnreadIndex - 1);
        // When nothing is unread the lookup is getOrNull(-2), which is null, so -1 is kept.
        if (footerEntry != null && footerEntry.isHeaderType()) {
            lastUnreadIndex = lastUnreadIndex - 1;
        }

        return lastUnreadIndex;
    }

    @Nullable
    public final Msg findMsgAtOrBefore(int index) {
        // Indices past the end are clamped to the last row, e.g. index 10 in a 5-row list starts
        // at 4. A negative index returns null.
        int idx = Math.min(index, entries.size() - 1);
        AdapterEntry entry = null;
        while (idx >= 0) {
            AdapterEntry candidate = entries.get(idx);
            if (candidate.isMessage()) {
                entry = candidate;
                break;
            }
            idx--;
        }
        return entry == null ? null : entry.msg;
    }

    /**
     * Replaces every attach with the same local id, both the single attach and those inside
     * attachList. It mutates the shared entries in place, so attachList must allow set().
     */
    public final boolean replaceAttach(Attach attach) {
        boolean replaced = false;
        for (int idx = 0; idx < entries.size(); idx++) {
            AdapterEntry entry = entries.get(idx);
            if (entry.attach != null && entry.attach.getLocalId() == attach.getLocalId()) {
                entry.attach = attach;
                replaced = true;
            }
            if (entry.attachList != null && !entry.attachList.isEmpty()) {
                for (int j = 0; j < entry.attachList.size(); j++) {
                    if (entry.attachList.get(j).getLocalId() == attach.getLocalId()) {
                        entry.attachList.set(j, attach);
                        replaced = true;
                    }
                }
            }
        }
        return replaced;
    }
}
