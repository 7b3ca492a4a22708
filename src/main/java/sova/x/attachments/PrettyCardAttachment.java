package sova.x.attachments;

/**
 * A post's carousel of ad cards, shown edge to edge: the post footer shows no divider above it.
 */
public interface PrettyCardAttachment {
}
