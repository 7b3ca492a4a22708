package sova.x.attachments;

import android.view.View;

/**
 * An attachment whose view is made once and filled later (a post's attachments block, a comment):
 * bindView loads the attachment's image (getImageUrl) into the view its createView made.
 */
public interface AttachmentBinder {
    String getImageUrl();

    void bindView(View view);
}
