package sova.x.attachments;

/**
 * An attachment of a post, comment or message. The message screen converts it to the messaging
 * engine's Attach and back (sova.im.AttachConverter / AttachmentMapper), keeping the local id and
 * the sender.
 */
public abstract class Attachment {
    public int localId;
    public int senderId;
}
