/*
 * Shows a graffiti drawing stored as a document. createView sizes an image view from the stored
 * width and height against a limit of 70% of the screen width. bindView loads the remote image,
 * using a locally cached file as a preview when cacheThumbnail has stored one for this document.
 * toString gives the doc reference string, and serializeTo and the Serializer constructor write
 * and read six fields in the same order.
 */
package sova.x.attachments;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.core.serialize.Serializer;
import com.vk.core.util.Screen;
import com.vk.imageloader.ImageSize;
import com.vk.imageloader.view.VKImageView;

import sova.x.Density;
import sova.x.R;
import sova.api.Document;
import sova.app.cache.CacheCleaner;
import sova.x.ui.FlowLayout;

public class GraffitiAttachment extends Attachment implements AttachmentBinder {
    public String accessKey;
    public int docId;
    public int height;
    public String url;
    public int width;
    public int ownerId;

    public GraffitiAttachment() {
        super();
    }

    public GraffitiAttachment(final Document document) {
        this(document.id, document.ownerId, document.url, document.width, document.height, document.accessKey);
    }

    public GraffitiAttachment(final int docId, final int ownerId, final String url, final int width, final int height, final String accessKey) {
        super();
        this.docId = docId;
        this.ownerId = ownerId;
        this.url = url;
        this.width = width;
        this.height = height;
        this.accessKey = accessKey;
    }

    public GraffitiAttachment(final Serializer serializer) {
        super();
        this.docId = serializer.readInt();
        this.ownerId = serializer.readInt();
        this.url = serializer.readString();
        this.width = serializer.readInt();
        this.height = serializer.readInt();
        this.accessKey = serializer.readString();
    }

    public static final Serializer.Creator<GraffitiAttachment> CREATOR;
    private static final CacheCleaner<String, String> thumbCache;
    public static final int maxSize;

    static {
        thumbCache = new CacheCleaner<String, String>(10);
        // Computed once when the class loads. A 1080 px wide screen, for example, gives 756.
        maxSize = (int)(Screen.getWidth() * 0.7f);
        CREATOR = new Serializer.CreatorAdapter() {
            @Override
            public final Object createFromSerializer(final Serializer serializer) {
                return new GraffitiAttachment(serializer);
            }

            @Override
            public final Object[] newArray(final int n) {
                return new GraffitiAttachment[n];
            }
        };
    }

    public static void cacheThumbnail(final int n, final int n2, String s) {
        if (!s.startsWith("file://")) {
            s = "file://" + s;
        }
        GraffitiAttachment.thumbCache.put(n + "_" + n2, s);
    }

    @Override
    public String toString() {
        // Owner 5, doc 7 and key abc give doc5_7_abc. Without a key the last part is left out.
        return "doc" + this.ownerId + "_" + this.docId + ((this.accessKey != null) ? ("_" + this.accessKey) : "");
    }

    @Override
    public final View createView(final Context context) {
        final VKImageView imgV = new VKImageView(context);
        int width = this.width;
        int height = this.height;
        int n;
        // This sets the target for the longer side. Drawings that reach maxSize on either side are
        // capped at it, and smaller ones are scaled up by at most 1.7. With maxSize 756, a 200×100
        // drawing gives 1.7×200 = 340.
        if (width >= GraffitiAttachment.maxSize || height >= GraffitiAttachment.maxSize) {
            n = GraffitiAttachment.maxSize;
        }
        else {
            n = (int)(Math.min(1.7f, GraffitiAttachment.maxSize / (float)Math.max(width, height)) * Math.max(width, height));
        }
        // A missing dimension makes the view square at n. For example, 0×100 gives n = 170 and a
        // 170×170 view.
        if (width == 0 || height == 0) {
            height = (width = n);
        }
        // The longer side becomes n and the other side keeps the ratio, so 200×100 ends up as
        // 340×170.
        if (width > height) {
            height = (int)(n * height / (float)width);
            width = n;
        }
        else {
            width = (int)(n * width / (float)height);
            height = n;
        }
        // 8 dp of extra height are added below the image, and the max height below leaves room for
        // the same 8 dp.
        imgV.setFixedSize(width, height + Density.dp(8.0f));
        imgV.setPlaceholderImage(R.drawable.sticker_placeholder);
        imgV.setActualScaleType(ScalingUtils.ScaleType.FIT_START);
        imgV.setMaxWidth(GraffitiAttachment.maxSize);
        imgV.setMaxHeight(GraffitiAttachment.maxSize + Density.dp(8.0f));
        imgV.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View view) {
            }
        });
        return imgV;
    }

    @Override
    public final View getView(final Context context, final View view) {
        return this.createView(context);
    }

    @Override
    public final String getImageUrl() {
        return this.url;
    }

    @Override
    public void bindView(final View view) {
        String s;
        // Without a cached local file, only the remote image is loaded. With one, the local file
        // shows first as a preview for the remote image.
        if ((s = thumbCache.get(this.docId + "_" + this.ownerId)) == null) {
            ((VKImageView)view).loadSized(this.url, ImageSize.MID);
        }
        else {
            ((VKImageView)view).loadWithPreview(Uri.parse((s)), ImageSize.MID, Uri.parse(this.url), ImageSize.MID);
        }
    }

    @Override
    public final FlowLayout.LayoutParams getLayoutParams() {
        return null;
    }
    
    @Override
    public final void serializeTo(final Serializer serializer) {
        serializer.writeInt(this.docId);
        serializer.writeInt(this.ownerId);
        serializer.writeString(this.url);
        serializer.writeInt(this.width);
        serializer.writeInt(this.height);
        serializer.writeString(this.accessKey);
    }
}
