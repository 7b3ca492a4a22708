package sova.x.attachments;

/** An attachment that stands for a link (an article, a snippet): the address it opens; null when it opens none. */
public interface AttachmentLinkProvider {
    String getLinkUrl();
}
