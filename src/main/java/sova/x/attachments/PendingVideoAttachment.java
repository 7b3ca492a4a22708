/*
 * Holds a video attachment whose file is still local, plus the save target and owner used when the
 * upload task is built. The upload id lives on the wrapped VideoFile, and getUploadId,
 * getVideoUploadId and setUploadId all read or write that one field. Serialization appends the
 * target ordinal and owner after the parent's data, and the Serializer constructor reads them back
 * in the same order.
 */
package sova.x.attachments;

import android.content.Context;
import android.support.annotation.NonNull;

import com.vk.core.serialize.Serializer;

import sova.api.VideoFile;
import sova.api.video.VideoSave;
import sova.x.auth.AuthSession;
import sova.x.media.video.VideoEncoderSettings;
import sova.x.upload.UploadTask;
import sova.x.upload.VideoUploadTask;

public class PendingVideoAttachment extends VideoAttachment implements PinnedMessageMigration {

    public static final Serializer.Creator<PendingVideoAttachment> CREATOR = new Serializer.CreatorAdapter<PendingVideoAttachment>() {

        @NonNull
        @Override
        public PendingVideoAttachment createFromSerializer(@NonNull Serializer serializer) {
            return new PendingVideoAttachment(serializer);
        }

        @Override
        public PendingVideoAttachment[] newArray(int size) {
            return new PendingVideoAttachment[size];
        }
    };

    private final VideoSave.Target target;
    private final int ownerId;

    public PendingVideoAttachment(VideoFile videoFile, VideoSave.Target target, int ownerId) {
        super(videoFile);
        this.target = target;
        // A non-negative owner is replaced by the logged-in user's id, while a negative one is
        // kept. For example, 0 or 12345 become the current user, and -5 stays -5.
        this.ownerId = ownerId >= 0 ? AuthSession.get().getUserId() : ownerId;
    }

    public PendingVideoAttachment(Serializer serializer) {
        super(serializer);
        // Stored by ordinal, so reordering VideoSave.Target constants would change the meaning of
        // saved data.
        target = VideoSave.Target.values()[serializer.readInt()];
        ownerId = serializer.readInt();
    }

    @Override
    public final void serializeTo(@NonNull Serializer serializer) {
        super.serializeTo(serializer);
        serializer.writeInt(target.ordinal());
        serializer.writeInt(ownerId);
    }

    @Override
    public final int getUploadId() {
        return getVideoFile().uploadId;
    }

    public final int getVideoUploadId() {
        return getVideoFile().uploadId;
    }

    @Override
    public final void setUploadId(int id) {
        getVideoFile().uploadId = id;
    }

    @Override
    public final UploadTask createUploadTask(Context paramContext) {
        // Only the MESSAGES target gets the messages encoder settings. Every other target uses
        // DEFAULT.
        VideoEncoderSettings settings = target == VideoSave.Target.MESSAGES
                ? VideoEncoderSettings.MESSAGES
                : VideoEncoderSettings.DEFAULT;
        VideoUploadTask ut = new VideoUploadTask(getVideoFile().localFile, getVideoFile().title, "", settings, target, ownerId, false);
        // The task is given this attachment's existing upload id instead of supplying its own, so
        // progress can be matched back to the attachment.
        ut.setUploadId(getVideoFile().uploadId);
        return ut;
    }
}
