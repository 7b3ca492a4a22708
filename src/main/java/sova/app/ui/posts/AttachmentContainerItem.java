/*
 * Shows one attachment of a feed entry inside a plain FrameLayout made by createView, reporting no
 * images to load and view type 8. On each layout pass the attachment builds or refreshes its own
 * list view, and the frame keeps that view as its single child.
 */
package sova.app.ui.posts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import sova.x.NewsEntry;
import sova.x.attachments.Attachment;

public final class AttachmentContainerItem extends FeedItem {
    public Attachment attachment;

    public AttachmentContainerItem(NewsEntry entry, Attachment attachment) {
        super(entry);
        this.attachment = attachment;
    }

    @Override
    public int getImageCount() {
        return 0;
    }

    @Override
    public int getViewType() {
        return 8;
    }

    @Override
    public String getImageURL(int pos) {
        return null;
    }

    public static View createView(Context context) {
        return new FrameLayout(context);
    }

    @Override
    public void applyLayout(View view, int pos) {
        // An existing first child is handed to the attachment to rebind; a null here asks
        // getViewForList for a new view.
        View updating = null;
        if (((ViewGroup) view).getChildCount() > 0) {
            updating = ((FrameLayout) view).getChildAt(0);
        }

        FrameLayout.LayoutParams lp =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        View attachmentView = attachment.getViewForList(view.getContext(), updating);
        // Only a new view is sized and added, so rebinding never stacks a second child in the
        // frame.
        if (updating == null) {
            attachmentView.setLayoutParams(lp);
            ((FrameLayout) view).addView(attachmentView);
        }
    }
}
