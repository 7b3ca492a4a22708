package sova.x.attachments;

import android.content.Context;

import sova.x.upload.UploadTask;

/**
 * An attachment still to be uploaded (a local photo, video, document, graffiti or voice message):
 * it makes the upload task that sends it. Its upload id and its upload priority are one number:
 * an attachment keeps it under either name.
 */
public interface PinnedMessageMigration {
    UploadTask createUploadTask(Context context);

    default int getUploadId() {
        return getUploadPriority();
    }

    default void setUploadId(int id) {
        setUploadPriority(id);
    }

    default int getUploadPriority() {
        return getUploadId();
    }

    default void setUploadPriority(int priority) {
        setUploadId(priority);
    }
}
