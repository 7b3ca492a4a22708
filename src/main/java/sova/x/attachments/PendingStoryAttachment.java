/*
 * Holds a story waiting to be uploaded, with its source given either as encoder parameters or as a
 * ready file, plus its upload parameters. Each public constructor fills exactly one of the two
 * sources and leaves the other null. The Serializer constructor restores all three fields in the
 * order serializeTo writes them. getFileUri prefers the file and otherwise falls back to the
 * encoder's thumbnail file. In lists, getView shows a generic row with a story icon and title,
 * while createView produces no view.
 */
package sova.x.attachments;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vk.core.serialize.Serializer;
import com.vk.dto.stories.model.StoryUploadParams;
import com.vk.stories.util.StoriesVideoEncoder;

import java.io.File;

import sova.x.R;

public class PendingStoryAttachment extends Attachment {

    public static final Serializer.Creator<PendingStoryAttachment> CREATOR = new Serializer.CreatorAdapter<PendingStoryAttachment>() {

        @NonNull
        @Override
        public PendingStoryAttachment createFromSerializer(@NonNull Serializer serializer) {
            return new PendingStoryAttachment(serializer);
        }

        @Override
        public PendingStoryAttachment[] newArray(int size) {
            return new PendingStoryAttachment[size];
        }
    };

    @Nullable
    private final StoriesVideoEncoder.Parameters encoderParams;

    @Nullable
    private final File file;

    private final StoryUploadParams uploadParams;

    /**
     * Source still to be encoded, so file is null.
     */
    public PendingStoryAttachment(@Nullable StoriesVideoEncoder.Parameters encoderParams, StoryUploadParams uploadParams) {
        this.encoderParams = encoderParams;
        this.file = null;
        this.uploadParams = uploadParams;
    }

    /**
     * Ready-made file, so encoderParams is null.
     */
    public PendingStoryAttachment(@Nullable File file, StoryUploadParams uploadParams) {
        this.encoderParams = null;
        this.file = file;
        this.uploadParams = uploadParams;
    }

    public PendingStoryAttachment(Serializer serializer) {
        // The order is a parcelable, then a serializable, then a parcelable, and it must stay in
        // step with serializeTo.
        encoderParams = (StoriesVideoEncoder.Parameters) serializer.readParcelable(StoriesVideoEncoder.Parameters.class.getClassLoader());
        this.file = (File) serializer.readSerializable();
        uploadParams = (StoryUploadParams) serializer.readParcelable(StoryUploadParams.class.getClassLoader());
    }

    @Override
    public final View createView(Context paramContext) {
        // No standalone view: the displayed row comes from getView.
        return null;
    }

    @Nullable
    public final StoriesVideoEncoder.Parameters getEncoderParams() {
        return encoderParams;
    }

    @Nullable
    public final File getFile() {
        return file;
    }

    public final StoryUploadParams getUploadParams() {
        return uploadParams;
    }

    public final String getFileUri() {
        if (file != null) return Uri.fromFile(file).toString();
        else return Uri.fromFile(encoderParams.getThumbnailFile()).toString();
    }

    @Override
    public final void serializeTo(@NonNull Serializer serializer) {
        serializer.writeParcelable(encoderParams);
        serializer.writeSerializable(file);
        serializer.writeParcelable(uploadParams);
    }

    @Override
    public final View getView(Context context, View view) {
        // A recycled view is reused as is, and only a null one is inflated from the "common"
        // layout.
        if (view == null) {
            view = obtainView(context, "common");
        }

        final ImageView photo = (ImageView) view.findViewById(R.id.attach_icon);
        photo.setImageResource(R.drawable.ic_stories_28);

        final TextView title = (TextView) view.findViewById(R.id.attach_title);
        title.setText(context.getString(R.string.story));

        final TextView subtitle = (TextView) view.findViewById(R.id.attach_subtitle);
        // Cleared explicitly so a recycled row does not keep another attachment's subtitle.
        subtitle.setText("");

        return view;
    }
}
