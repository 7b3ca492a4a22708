package sova.x.attachments;

/**
 * An attachment whose view takes the whole width of a comment's attachments (AttachmentViewBuilder): a video's
 * preview, a link's card.
 */
public interface FullWidthAttachment {
}
