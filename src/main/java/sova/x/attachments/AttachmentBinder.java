package sova.x.attachments;

import android.view.View;

/**
 * An attachment whose view is made once and filled later (a post's attachments block, a comment):
 * bindView loads the attachment's image (getImageUrl) into the view its createView made.
 */
public interface AttachmentBinder {
    String getImageUrl();

    void bindView(View view);

    /** The kind of view the attachment shows in (Attachment.obtainView's type); none by default. */
    default String getCategory() {
        return null;
    }
}
