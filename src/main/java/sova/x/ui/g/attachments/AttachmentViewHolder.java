/*
 * Tracks whether an attachment's item view is in a window and reports that view's screen geometry
 * to an AnimatedSwipeDialog host. The constructor registers the holder as the item view's attach
 * listener, so attached follows the window callbacks. The geometry methods measure getView() and
 * overwrite location as a scratch buffer on every call.
 */
package sova.x.ui.g.attachments;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;

import sova.x.R;
import sova.x.attachments.Attachment2;
import sova.dialog.AnimatedSwipeDialog;

public abstract class AttachmentViewHolder extends Attachment2 implements View.OnAttachStateChangeListener, AnimatedSwipeDialog.DialogHost {
    private boolean attached;
    protected final int[] location = new int[2];
    protected ViewGroup listView;
    private final Rect visibleRect = new Rect();

    public AttachmentViewHolder(View itemView, String name) {
        super(name);
        itemView.addOnAttachStateChangeListener(this);
    }

    @NonNull
    protected abstract View getView();

    public final boolean isAttached() {
        return this.attached;
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        this.attached = true;
        // Falls back to R.id.recycle when the root has no R.id.list
        if (this.listView == null) {
            // This lookup runs only while listView is null, so a list found on an earlier attach
            // is kept.
            this.listView = (ViewGroup) v.getRootView().findViewById(R.id.list);
        }
        if (this.listView == null) {
            this.listView = (ViewGroup) v.getRootView().findViewById(R.id.recycle);
        }
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        this.attached = false;
    }

    @Override
    public final Rect getSourceRect() {
        View v = getView();
        v.getLocationOnScreen(this.location);
        return new Rect(this.location[0], this.location[1], this.location[0] + v.getWidth(), this.location[1] + v.getHeight());
    }

    @Override
    public final int[] getSourceOffset() {
        View v = getView();
        v.getLocalVisibleRect(this.visibleRect);
        // Gives the pixels clipped above and below: height 200 with visible rows 30 to 150 returns
        // {30, 50}.
        return new int[]{this.visibleRect.top, v.getHeight() - this.visibleRect.bottom};
    }

    @Override
    public final boolean isAnimatedDismiss() {
        if (!this.attached) {
            return false;
        }
        getView().getLocationOnScreen(this.location);
        // A screen position of exactly (0, 0) counts as no usable source, so the dismiss is not
        // animated.
        if (this.location[0] == 0 && this.location[1] == 0) {
            return false;
        }
        return true;
    }
}
