package sova.x.attachments;

/**
 * An attachment that draws its own bottom edge: the post footer shows no divider above itself when
 * the post's first attachment is one.
 */
public interface NoDividerAttachment {
}
