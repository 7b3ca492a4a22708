/*
 * Holds a graffiti image before upload, builds its upload task and shows it from the local file.
 * docId serves both as the upload priority and as the task's upload id, so setUploadPriority
 * changes which id later tasks carry. bindView makes sure the local path has a file scheme before
 * loading.
 */
package sova.x.attachments;

import android.content.Context;
import android.view.View;

import com.vk.core.serialize.Serializer;
import com.vk.imageloader.ImageSize;
import com.vk.imageloader.view.VKImageView;

import sova.x.VKApplication;
import sova.x.auth.AuthSession;
import sova.x.upload.GraffitiUploadTask;
import sova.x.upload.UploadTask;

public class PendingGraffitiAttachment extends GraffitiAttachment implements PinnedMessageMigration {
    public static final Serializer.Creator<PendingGraffitiAttachment> CREATOR = new Serializer.CreatorAdapter<PendingGraffitiAttachment>() {
        @Override
        public final PendingGraffitiAttachment createFromSerializer(Serializer s) {
            return new PendingGraffitiAttachment(s);
        }

        @Override
        public final PendingGraffitiAttachment[] newArray(int x) {
            return new PendingGraffitiAttachment[x];
        }
    };

    public PendingGraffitiAttachment(int graffId, int ownerId, String photoUrl, int width, int height, String vkPhotoUrl) {
        super(graffId, ownerId, photoUrl, width, height, vkPhotoUrl);
    }

    public PendingGraffitiAttachment(Serializer s) {
        super(s);
    }

    @Override
    public final UploadTask createUploadTask(Context context) {
        // The task is built with the application context rather than the context that was passed
        // in, and the uploader is the current session user.
        GraffitiUploadTask task = new GraffitiUploadTask(VKApplication.appContext, url, AuthSession.getCurrent().getUserId());
        task.setUploadId(docId);
        return task;
    }

    @Override
    public final int getUploadPriority() {
        return docId;
    }

    @Override
    public final void setUploadPriority(int priority) {
        docId = priority;
    }

    @Override
    public final void bindView(View v) {
        if (url.startsWith("file://")) {
            ((VKImageView) v).load(url, ImageSize.MID);
        } else {
            ((VKImageView) v).load("file://" + url, ImageSize.MID);
        }
    }
}
