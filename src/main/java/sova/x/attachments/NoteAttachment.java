/*
 * Shows a note as a common attachment row with a note icon, its title and a fixed subtitle, and
 * opens it as a wiki page when tapped. Only the title, owner id and note id are kept; serializeTo
 * writes them in that order and CREATOR reads them back in the same order. getLayoutParams returns
 * null rather than flow-layout params.
 */
package sova.x.attachments;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.core.serialize.Serializer;

import sova.x.R;
import sova.x.ViewUtils;
import sova.x.fragments.WikiViewFragment;
import sova.x.ui.FlowLayout;

public class NoteAttachment extends Attachment {
    public static final Serializer.Creator<NoteAttachment> CREATOR = new Serializer.CreatorAdapter<NoteAttachment>() {
        @Override
        public final NoteAttachment createFromSerializer(Serializer s) {
            // The read order is string, int, int, the same as serializeTo, and a different order
            // would swap the owner id and the note id.
            return new NoteAttachment(s.readString(), s.readInt(), s.readInt());
        }

        @Override
        public final NoteAttachment[] newArray(int size) {
            return new NoteAttachment[size];
        }
    };
    String mNoteText;
    int mOwnerId;
    int noteId;

    public NoteAttachment(String title, int ownerId, int noteId2) {
        this.mNoteText = title;
        this.mOwnerId = ownerId;
        this.noteId = noteId2;
    }

    @Override
    public final void serializeTo(Serializer s) {
        s.writeString(this.mNoteText);
        s.writeInt(this.mOwnerId);
        s.writeInt(this.noteId);
    }

    @Override
    public final FlowLayout.LayoutParams getLayoutParams() {
        return null;
    }

    @Override
    public final View createView(final Context context) {
        return getView(context, (View) null);
    }

    @Override
    public final View getView(Context context, View v) {
        // A null view means a new "common" row is obtained; otherwise the given row is filled
        // again.
        if (v == null) {
            v = obtainView(context, "common");
        }
        ((ImageView) v.findViewById(R.id.attach_icon)).setImageResource(ViewUtils.resolveAttr(context, R.attr.ic_attach_note));
        ((TextView) v.findViewById(R.id.attach_title)).setText(this.mNoteText);
        ((TextView) v.findViewById(R.id.attach_subtitle)).setText(R.string.attach_note);
        final Context context2 = context;
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Uses the context captured when the view was built, not the clicked view's
                // context, and passes the note text so the page can show it as its title.
                new WikiViewFragment.Builder().setOwnerId(NoteAttachment.this.mOwnerId).setPageId(NoteAttachment.this.noteId).setTitle(NoteAttachment.this.mNoteText).open(context2);
            }
        });
        return v;
    }
}
