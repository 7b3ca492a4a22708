/*
 * Dialog-list history built on AbstractHistory, with an added SparseArray of latest messages keyed
 * by int. Copying, clearing, equality and hashing each handle the base state through the
 * superclass and then the latestMsg array, so the two parts stay in step. canLoadHistoryBefore and
 * canLoadHistoryAfter each combine a cached flag with a plain flag for their direction, returning
 * true if either is set.
 */
package com.vk.im.engine.models.dialogs;

import android.support.annotation.NonNull;
import android.util.SparseArray;

import com.vk.core.extensions.SparseArrayExtensions;
import com.vk.im.engine.models.AbstractHistory;
import com.vk.im.engine.models.messages.Msg;
import com.vk.im.engine.utils.DialogConverter;

import java.io.Serializable;

/**
 * Models dialogs list like a regular list of items with the help of {@link AbstractHistory}
 */
public class DialogsHistory extends AbstractHistory<Dialog, DialogsHistory> implements Serializable
{
    static final long serialVersionUID = -2567251416103030751L;

    /**
     * Never null: every constructor assigns it, and clear empties it rather than replacing it.
     */
    @NonNull
    public SparseArray<Msg> latestMsg;

    public DialogsHistory()
    {
        // Passes a capacity of 10 both to the base class and to latestMsg.
        this(10);
    }

    private DialogsHistory(int capacity)
    {
        super(capacity);
        latestMsg = new SparseArray<>(capacity);
    }

    public DialogsHistory(DialogsHistory dialogsHistory)
    {
        super(dialogsHistory);

        // Must be allocated before copyFrom, which copies into this array; its size is taken from
        // the source's size().
        latestMsg = new SparseArray<>(dialogsHistory.size());

        copyFrom(dialogsHistory);
    }

    public final boolean canLoadHistoryBefore()
    {
        return hasHistoryBeforeCached || hasHistoryBefore;
    }

    public final boolean canLoadHistoryAfter()
    {
        return hasHistoryAfterCached || hasHistoryAfter;
    }

    @NonNull
    public final DialogsHistory copy()
    {
        // Builds the copy through the copy constructor, so both the base state and latestMsg are
        // carried over.
        return new DialogsHistory(this);
    }

    @Override
    public final void copyFrom(@NonNull DialogsHistory dialogsHistory)
    {
        super.copyFrom(dialogsHistory);

        // Runs after the base copy, so both parts come from the same source.
        SparseArrayExtensions.copy(latestMsg, dialogsHistory.latestMsg);
    }

    @Override
    public final void clear()
    {
        super.clear();
        latestMsg.clear();
    }

    @Override
    public boolean equals(Object o)
    {
        if(this == o)
        {
            return true;
        }
        if(o == null || getClass() != o.getClass())
        {
            return false;
        }

        DialogsHistory that = (DialogsHistory)o;

        // The latest-message arrays are compared first, and then the base state through
        // super.equals.
        if(!latestMsgEquals(latestMsg, that.latestMsg))
        {
            return false;
        }
        return super.equals(that);
    }

    @Override
    public int hashCode()
    {
        int result = super.hashCode();
        result = 31 * result + latestMsgHashCode(latestMsg);
        return result;
    }

    private static boolean latestMsgEquals(SparseArray<Msg> a, SparseArray<Msg> b)
    {
        // SparseArray keeps keys in ascending order, so arrays with the same keys line up index by
        // index; for example, keys {3, 7} against {3, 8} fail at index 1.
        int size = a.size();
        if(size != b.size())
        {
            return false;
        }
        for(int i = 0; i < size; i++)
        {
            if(a.keyAt(i) != b.keyAt(i))
            {
                return false;
            }
            Msg x = a.valueAt(i);
            Msg y = b.valueAt(i);
            // A null value matches only another null.
            if(x == null ? y != null : !x.equals(y))
            {
                return false;
            }
        }
        return true;
    }

    private static int latestMsgHashCode(SparseArray<Msg> array)
    {
        // Starts at 1 and folds in the key and then the value of each entry: an empty array gives
        // 1, and a single key 5 with a null value gives 31·1+5 = 36, then 31·36+0 = 1116.
        int result = 1;
        for(int i = 0; i < array.size(); i++)
        {
            Msg value = array.valueAt(i);
            result = 31 * result + array.keyAt(i);
            result = 31 * result + (value == null ? 0 : value.hashCode());
        }
        return result;
    }

    @Override
    public String toString()
    {
        // Prints only the dialog ids, joined by DialogConverter, rather than whole dialogs.
        String dialogList = "DialogsList(" + DialogConverter.joinDialogIds(list) + ')';

        return "DialogsHistory{" +
                "list=" + dialogList +
                ", hasHistoryAfter=" + hasHistoryAfter +
                ", hasHistoryAfterCached=" + hasHistoryAfterCached +
                ", hasHistoryBefore=" + hasHistoryBefore +
                ", hasHistoryBeforeCached=" + hasHistoryBeforeCached +
                ", latestMsg=" + latestMsg +
                ", expired=" + expired +
                '}';
    }
}
