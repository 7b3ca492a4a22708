/*
 * Holds a picked document until upload and builds the task that uploads its local uri. The id
 * field serves both as the upload priority and as the id each task carries, so setUploadPriority
 * decides which id later tasks get. Objects can be built from picker values, from an API Document
 * or from a serialized form.
 */
package sova.x.attachments;

import android.content.Context;

import com.vk.core.serialize.Serializer;

import sova.api.Document;
import sova.x.auth.AuthSession;
import sova.x.upload.DocumentUploadTask;
import sova.x.upload.UploadTask;

public class PendingDocumentAttachment extends DocumentAttachment implements PinnedMessageMigration {
    public static final Serializer.Creator<PendingDocumentAttachment> CREATOR = new Serializer.CreatorAdapter<PendingDocumentAttachment>() {
        @Override
        public final PendingDocumentAttachment createFromSerializer(Serializer s) {
            return new PendingDocumentAttachment(s);
        }

        @Override
        public final PendingDocumentAttachment[] newArray(int x) {
            return new PendingDocumentAttachment[x];
        }
    };

    /**
     * A picked file: its name, its uri (uploaded by createUploadTask), size, a preview's uri, owner, the
     * id (an upload id until it is saved) and extension, in the order the pickers pass them.
     */
    public PendingDocumentAttachment(String title, String url, int size, String thumb, int ownerId, int documentId, String extension) {
        // The values are passed to the parent in its own order: url before title, documentId as
        // the id, and 0 or null for the remaining parent fields.
        super(url, title, documentId, extension, size, ownerId, null, thumb, 0, 0, null);
    }

    public PendingDocumentAttachment(Document doc) {
        super(doc);
    }

    public PendingDocumentAttachment(Serializer s) {
        super(s);
    }

    @Override
    public final UploadTask createUploadTask(Context context) {
        // The upload belongs to the current session user rather than ownerId; the task reads url
        // when it is created.
        DocumentUploadTask task = new DocumentUploadTask(context, url, AuthSession.getCurrent().getUserId(), true);
        task.setUploadId(id);
        return task;
    }

    @Override
    public final int getUploadPriority() {
        return id;
    }

    @Override
    public final void setUploadPriority(int priority) {
        id = priority;
    }
}
