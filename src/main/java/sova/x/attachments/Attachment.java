package sova.x.attachments;

import android.content.Context;
import android.view.View;

import com.vk.core.serialize.Serializer;

import sova.x.R;
import sova.x.ui.FlowLayout;

/**
 * An attachment of a post, comment or message. The message screen converts it to the messaging
 * engine's Attach and back (sova.im.AttachConverter / AttachmentMapper), keeping the local id and
 * the sender. Subclasses serialize themselves (serializeTo) and build their view: createView makes
 * a new one, getView fills the given one (or a new one when it is null).
 */
public abstract class Attachment extends Serializer.StreamParcelableAdapter {
    public int localId;
    public int senderId;
    // shown in the discover feed (its views and stats say so)
    public boolean fromDiscover;

    public void setFromDiscover(boolean fromDiscover) {
        this.fromDiscover = fromDiscover;
    }

    /** The adapter position of the list row that shows the attachment (a list's autoplay asks media by position). */
    public int index;

    public void setIndex(int index) {
        this.index = index;
    }

    /** A subclass without a view of its own (a story) shows none. */
    public View createView(Context context) {
        return null;
    }

    public View getView(Context context, View view) {
        return null;
    }

    /**
     * A new view of the given kind for an attachment to fill: "photo" a PhotoImageView, "common" a
     * row of icon, title and subtitle (attach_icon/attach_title/attach_subtitle), "signature" a
     * one-line label (attach_title); null for another kind.
     */
    public static View obtainView(Context context, String type) {
        if ("photo".equals(type)) {
            return new PhotoAttachment.PhotoImageView(context);
        }
        if ("common".equals(type)) {
            return View.inflate(context, R.layout.attach_common, null);
        }
        if ("signature".equals(type)) {
            return View.inflate(context, R.layout.attach_signature, null);
        }
        return null;
    }

    /** The size the attachment takes in the post's FlowLayout; null for the default. */
    public FlowLayout.LayoutParams getLayoutParams() {
        return null;
    }
}
