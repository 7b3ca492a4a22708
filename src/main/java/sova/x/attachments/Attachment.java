package sova.x.attachments;

import android.content.Context;
import android.view.View;

import com.vk.core.serialize.Serializer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import sova.x.R;
import sova.x.ui.FlowLayout;

/**
 * An attachment of a post, comment or message. The message screen converts it to the messaging
 * engine's Attach and back (sova.im.AttachConverter / AttachmentMapper), keeping the local id and
 * the sender. Subclasses serialize themselves (serializeTo) and build their view: createView makes
 * a new one, getView fills the given one (or a new one when it is null). A list row takes its view with
 * getViewForList and hands it back with releaseView when the row is bound again: the views of one kind
 * (obtainView's type) are kept and given out again.
 */
public abstract class Attachment extends Serializer.StreamParcelableAdapter {
    private transient int position;
    /** Released views by kind, taken again by obtainView. */
    private static final HashMap<String, List<WeakReference<View>>> released = new HashMap<>();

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
        List<WeakReference<View>> views = released.get(type);
        for (Iterator<WeakReference<View>> it = views != null ? views.iterator() : null; it != null && it.hasNext(); ) {
            View view = it.next().get();
            if (view == null) {
                it.remove();
            } else if (view.getParent() == null && view.getContext() == context) {
                it.remove();
                return view;
            }
        }
        View view = null;
        if ("photo".equals(type)) {
            view = new PhotoAttachment.PhotoImageView(context);
        } else if ("common".equals(type)) {
            view = View.inflate(context, R.layout.attach_common, null);
        } else if ("signature".equals(type)) {
            view = View.inflate(context, R.layout.attach_signature, null);
        }
        if (view != null) {
            view.setTag(new AttachmentViewTag(type));
        }
        return view;
    }

    /** Hands a view of the given kind back (its row is bound again): obtainView gives it out once it is detached. */
    public static void releaseView(View view, String type) {
        List<WeakReference<View>> views = released.get(type);
        if (views == null) {
            released.put(type, views = new ArrayList<>());
        }
        boolean known = false;
        for (Iterator<WeakReference<View>> it = views.iterator(); it.hasNext(); ) {
            View v = it.next().get();
            if (v == null) {
                it.remove();
            } else if (v == view) {
                known = true;
            }
        }
        if (!known) {
            views.add(new WeakReference<>(view));
        }
    }

    /** The view a list row shows: the given one filled again when the attachment can, else a new one. */
    public View getViewForList(Context context, View reuse) {
        View view = getView(context, reuse);
        return view != null ? view : createView(context);
    }

    /** The place of the attachment among the ones a row shows. */
    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    /** The size the attachment takes in the post's FlowLayout; null for the default. */
    public FlowLayout.LayoutParams getLayoutParams() {
        return null;
    }
}
