package sova.x.attachments;

import sova.x.ui.FlowLayout;

/**
 * An attachment shown as a thumb in a post's attachments block (AttachmentsItem: photos, albums, videos),
 * laid out with the block's other thumbs by the place it takes; the block binds its image once the view is in place.
 */
public interface BaseAttachment extends AttachmentBinder {
    FlowLayout.LayoutParams getLayoutParams();
}
