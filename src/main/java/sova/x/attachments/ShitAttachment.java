package sova.x.attachments;

/**
 * An ad shown in a post's attachments: the post footer shows a divider above itself only when the
 * ad has a disclaimer.
 */
public interface ShitAttachment {
}
