package sova.x.attachments;

/**
 * The tag of a view that Attachment.obtainView made: its kind, under which releaseView keeps it.
 */
public final class AttachmentViewTag {
    private final String type;

    public AttachmentViewTag(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
