/*
 * Stores the ids of forwarded messages and writes them to a Serializer as a count followed by one
 * int per id. The Serializer constructor reads them back in that order. It builds no views.
 */
package sova.x.attachments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;

import com.vk.core.serialize.Serializer;

import java.util.ArrayList;
import java.util.List;

public class FwdMessagesAttachment extends Attachment {
    public final ArrayList<Integer> messageIds;

    public FwdMessagesAttachment(final Serializer serializer) {
        super();
        this.messageIds = new ArrayList<Integer>();
        // The first int is the count, so the stream 2, 10, 11 restores the ids [10, 11].
        for (int d = serializer.readInt(), i = 0; i < d; ++i) {
            this.messageIds.add(serializer.readInt());
        }
    }

    public FwdMessagesAttachment(final List<Integer> list) {
        super();
        this.messageIds = new ArrayList<Integer>();
        // The ids are copied into a new list, so later changes to the caller's list do not reach
        // this attachment.
        this.messageIds.addAll(list);
    }

    public static final Serializer.Creator<FwdMessagesAttachment> CREATOR;

    @Override
    public final View createView(final Context context) {
        return null;
    }

    @Override
    public final View getView(final Context context, final View view) {
        return null;
    }

    @Override
    public final void serializeTo(@NonNull final Serializer serializer) {
        serializer.writeInt(this.messageIds.size());
        for (int i = 0; i < this.messageIds.size(); ++i) {
            // Each Integer is unboxed here, so a null id in the list would throw.
            serializer.writeInt((int)this.messageIds.get(i));
        }
    }

    static {
        CREATOR = new Serializer.CreatorAdapter() {
            @Override
            public final Object createFromSerializer(@NonNull final Serializer serializer) {
                return new FwdMessagesAttachment(serializer);
            }

            @Override
            public final Object[] newArray(final int n) {
                return new FwdMessagesAttachment[n];
            }
        };
    }
}
