/*
 * Holds the parts of a message: text, an optional title, forwarded messages, attachments and three
 * int counters. Both lists start as the shared immutable empty list. Each add method passes the
 * current list to a generic helper and stores whatever list it returns, which becomes a fresh
 * ArrayList on the first real insertion.
 */
package sova.app.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import sova.x.Message;
import sova.x.attachments.Attachment;

public class ComposedMessage
{
    @NonNull
    public List<Message.ForwardedMessage> forwardedMessages = Collections.emptyList();

    @NonNull
    public List<Attachment> attachments = Collections.emptyList();

    public int totalCount;

    public int pendingCount;

    public int offset;

    @Nullable
    public String title;

    public CharSequence text;

    public final void addAttachment(Attachment attachment, int expectedCapacity)
    {
        attachments = appendItem(attachments, attachment, expectedCapacity);
    }

    public final void addAttachments(Collection<Attachment> attachments)
    {
        this.attachments = appendItems(this.attachments, attachments);
    }

    public final void addForwardedMessage(Message.ForwardedMessage message, int expectedCapacity)
    {
        forwardedMessages = appendItem(forwardedMessages, message, expectedCapacity);
    }

    public final void addForwardedMessages(Collection<Message.ForwardedMessage> messages)
    {
        forwardedMessages = appendItems(forwardedMessages, messages);
    }

    // The shared empty list is immutable, so it is replaced before the first add
    private static <T> List<T> appendItem(List<T> list, T item, int expectedCapacity)
    {
        // Compared by identity with Collections.EMPTY_LIST, the instance Collections.emptyList()
        // returns; a null field is replaced too. expectedCapacity only sizes this first ArrayList,
        // so 10 reserves room for ten items before it grows.
        if (list == Collections.EMPTY_LIST || list == null)
            list = new ArrayList<T>(expectedCapacity);

        list.add(item);

        return list;
    }

    private static <T> List<T> appendItems(List<T> thisItems, Collection<T> otherItems)
    {
        // Null or empty input returns the current list untouched, so merging nothing keeps the
        // shared empty list and allocates nothing.
        if (otherItems == null || otherItems.isEmpty())
            return thisItems;

        if (thisItems == Collections.EMPTY_LIST || thisItems == null)
            thisItems = new ArrayList<T>();

        thisItems.addAll(otherItems);

        return thisItems;
    }
}
