/*
 * Shows the first attachment of a news entry as the only child of a FrameLayout row, with no
 * divider. Binding reuses the current child when the attachment's getViewForList returns it, and
 * replaces it otherwise.
 */
package sova.app.ui.posts;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import sova.x.NewsEntry;
import sova.x.attachments.Attachment;
import sova.x.attachments.AttachmentViewTag;

public final class SingleAttachmentItem extends FeedItem {

    private final NewsEntry entry;

    public SingleAttachmentItem(NewsEntry entry) {
        super(entry);
        this.entry = entry;
        showDivider = false;
    }

    @Override
    public final void applyLayout(View view, int position) {
        View avi = null;
        // An existing child is released by its tag and then offered to getViewForList for reuse.
        if (((ViewGroup) view).getChildCount() > 0) {
            avi = ((FrameLayout) view).getChildAt(0);
            Object tag = avi.getTag();
            if (tag instanceof String || tag instanceof AttachmentViewTag)
                Attachment.releaseView(avi, tag.toString());
        }
        // An entry with no attachments keeps the old child, already released above.
        if (entry.attachments.size() > 0) {
            View avix = entry.attachments.get(0).getViewForList(view.getContext(), avi);
            // The container's children are swapped only when a different view comes back.
            if (avi != avix) {
                FrameLayout view2 = (FrameLayout) view;
                view2.removeAllViews();
                view2.addView(avix);
            }
        }
    }

    @Override
    public final int getSpanCount() {
        return 0;
    }

    @Override
    public final String getCategory(int position) {
        return null;
    }

    @Override
    public final int getViewType() {
        return 22;
    }
}
