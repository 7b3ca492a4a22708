/*
 * Holds a local photo that has not been uploaded yet, shows it as a sized placeholder, and creates
 * the task that uploads it. Each public constructor reads the image's pixel size from its URI, and
 * getAspectRatio uses that size. The layout calls setSize, and the stored size then drives the
 * view's onMeasure. serializeTo writes only the path, the upload id and the pixel size, and the
 * private constructor reads them back in that order. The timestamp, view size, wall flag and owner
 * are lost on a round trip, so setOnWall and setOwnerId must be called again before
 * createUploadTask.
 */
package sova.x.attachments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;

import com.vk.core.serialize.Serializer;

import sova.x.R;
import sova.x.Density;
import sova.x.VKApplication;
import sova.x.ui.FlowLayout;
import sova.x.upload.MessagesPhotoUploadTask;
import sova.x.upload.PhotoUploadTask;
import sova.x.upload.UploadManager;
import sova.x.upload.UploadTask;
import sova.x.upload.WallPhotoUploadTask;

public class PendingPhotoAttachment
        extends Attachment
        implements PinnedMessageMigration, DialogMigration {
    public static final Serializer.Creator<PendingPhotoAttachment> CREATOR = new Serializer.CreatorAdapter<PendingPhotoAttachment>() {
        @Override
        public final PendingPhotoAttachment createFromSerializer(Serializer serializer) {
            return new PendingPhotoAttachment(serializer);
        }

        @Override
        public final PendingPhotoAttachment[] newArray(int paramInt) {
            return new PendingPhotoAttachment[paramInt];
        }
    };

    /**
     * Parsed with Uri.parse and opened through the content resolver, so it has to be a URI string
     * rather than a bare filesystem path.
     */
    public String path;
    public int uploadId;
    public long timestamp;
    /**
     * Set only by setSize. Until then both are 0 and the view measures itself as 0x0.
     */
    private int viewWidth;
    private int viewHeight;
    private boolean spacious;
    private boolean fullWidth;
    private boolean fullHeight;
    private boolean onWall;
    private int ownerId;

    public int imageWidth;
    public int imageHeight;

    public PendingPhotoAttachment(String path, int _uploadId) {
        this.path = path;
        uploadId = _uploadId;
        readDimensions();
    }

    /**
     * Takes a fresh id from UploadManager.nextId rather than reusing one.
     */
    public PendingPhotoAttachment(String path) {
        this(path, UploadManager.nextId());
    }

    /**
     * uploadId stays 0 here until setUploadId or createUploadTask assigns one.
     */
    public PendingPhotoAttachment(String path, long timestamp) {
        this.path = path;
        this.timestamp = timestamp;
        readDimensions();
    }

    /**
     * inJustDecodeBounds makes BitmapFactory read only the header, so no pixel memory is
     * allocated. Any exception, such as a bad URI or an unreadable file, is swallowed and the
     * dimensions keep their previous values.
     */
    private void readDimensions() {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            Uri uri = Uri.parse(path);
            ParcelFileDescriptor pfd = VKApplication.appContext.getContentResolver().openFileDescriptor(uri, "r");
            BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
            pfd.close();
            imageWidth = options.outWidth;
            imageHeight = options.outHeight;
        } catch (Exception e) {
            //failed to read the dimensions
        }
    }

    @Override
    public final View createView(Context paramContext) {
        ImageView item = new ImageView(paramContext) {
            // Ignores the parent's measure specs and reports the size given to setSize.
            @Override protected void onMeasure(int w, int h) {
                setMeasuredDimension(viewWidth, viewHeight);
            }
        };
        item.setBackgroundResource(R.drawable.photo_placeholder);
        FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(
                Density.dp(2),
                Density.dp(spacious ? 10 : 2)
        );
        // The stretch flags are copied only when one is set, so otherwise the LayoutParams keep
        // their defaults.
        if (fullWidth || fullHeight) {
            lp.fullWidth = fullWidth;
            lp.fullHeight = fullHeight;
        }
        item.setLayoutParams(lp);
        return item;
    }

    @Override
    public final View getView(Context paramContext, View paramView) {
        // Never reuses the recycled view and builds a new placeholder on each call.
        return createView(paramContext);
    }

    @Override
    public final FlowLayout.LayoutParams getLayoutParams() {
        return null;
    }

    @Override
    public final float getAspectRatio() {
        // A 4000x3000 image gives 1.333. Float division by a zero height yields Infinity or NaN
        // instead of throwing.
        return (float) imageWidth / (float) imageHeight;
    }

    @Override
    public final void setSize(float width, float height, boolean paramBoolean1, boolean paramBoolean2) {
        // The cast truncates, so 99.7 becomes 99.
        this.viewWidth = (int) width;
        this.viewHeight = (int) height;
        this.fullWidth = paramBoolean1;
        this.fullHeight = paramBoolean2;
    }

    @Override
    public final int getImageWidth(char paramChar) {
        // The size letter is ignored and the decoded width is returned.
        return imageWidth;
    }

    public final void setOnWall(boolean paramBoolean) {
        this.onWall = paramBoolean;
    }

    public final void setOwnerId(int paramInt) {
        this.ownerId = paramInt;
    }

    @Override
    public final void setUploadId(int id) {
        uploadId = id;
    }

    @Override
    public final void serializeTo(Serializer paramSerializer) {
        // The field order here must match the private Serializer constructor below.
        paramSerializer.writeString(path);
        paramSerializer.writeInt(uploadId);
        paramSerializer.writeInt(imageWidth);
        paramSerializer.writeInt(imageHeight);
    }

    private PendingPhotoAttachment(Serializer paramSerializer) {
        path = paramSerializer.readString();
        uploadId = paramSerializer.readInt();
        imageWidth = paramSerializer.readInt();
        imageHeight = paramSerializer.readInt();
    }

    @Override
    public final int getUploadId() {
        return uploadId;
    }

    @Override
    public final UploadTask createUploadTask(Context paramContext) {
        PhotoUploadTask<PhotoAttachment> ut;
        // Wall uploads are keyed by ownerId, and message uploads carry the current uploadId.
        if (onWall) {
            ut = new WallPhotoUploadTask(paramContext, path, ownerId);
        } else {
            ut = new MessagesPhotoUploadTask(paramContext, path, uploadId);
        }
        // Takes the id reported by the task, so later getUploadId calls refer to that task.
        uploadId = ut.getUploadId();
        return ut;
    }
}
