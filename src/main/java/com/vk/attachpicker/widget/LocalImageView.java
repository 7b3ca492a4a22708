package com.vk.attachpicker.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.vk.imageloader.ImageLoadListener;
import com.vk.imageloader.ImageSize;
import com.vk.imageloader.view.VKImageView;
import com.vk.mediastore.MediaStoreEntry;

/**
 * An image of the device's media (a MediaStoreEntry: a small copy for a thumbnail, a large one
 * otherwise), a bitmap or a resource. Remembers the image's size once it is known.
 */
public class LocalImageView extends VKImageView {

    private int imageWidth;
    private int imageHeight;
    @Nullable private ImageLoadListener onLoadCallback;

    public LocalImageView(Context context) {
        super(context);
        init();
    }

    public LocalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnLoadCallback(new ImageLoadListener() {
            @Override
            public void onSizeChanged(int width, int height) {
                imageWidth = width;
                imageHeight = height;
                if (onLoadCallback != null) onLoadCallback.onSizeChanged(width, height);
            }

            @Override
            public void onComplete() {
                if (onLoadCallback != null) onLoadCallback.onComplete();
            }
        });
    }

    @Override
    public void setOnLoadCallback(ImageLoadListener callback) {
        onLoadCallback = callback;
    }

    public void load(@Nullable MediaStoreEntry entry, boolean thumb) {
        imageWidth = 0;
        imageHeight = 0;
        load(entry == null ? null : entry.uri, thumb ? ImageSize.SMALL : ImageSize.VERY_BIG);
    }

    public void setImage(@Nullable MediaStoreEntry entry, boolean thumb) {
        load(entry, thumb);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        imageWidth = bm == null ? 0 : bm.getWidth();
        imageHeight = bm == null ? 0 : bm.getHeight();
    }

    public boolean hasImageSize() {
        return imageWidth > 0 && imageHeight > 0;
    }

    public boolean hasImage() {
        return hasImageSize();
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    /** Width over height; 1 while the size is not known. */
    public float getImageAspectRatio() {
        return hasImageSize() ? imageWidth / (float) imageHeight : 1f;
    }

    /**
     * Where an image of imageWidth x imageHeight lands in a view of viewWidth x viewHeight: fitted
     * and centred, or (crop) filling the view and centred.
     */
    public static RectF computeDisplayRect(int viewWidth, int viewHeight, int imageWidth, int imageHeight, boolean crop) {
        if (imageWidth <= 0 || imageHeight <= 0) {
            return new RectF(0, 0, viewWidth, viewHeight);
        }
        float sx = viewWidth / (float) imageWidth;
        float sy = viewHeight / (float) imageHeight;
        float scale = crop ? Math.max(sx, sy) : Math.min(sx, sy);
        float w = imageWidth * scale;
        float h = imageHeight * scale;
        float left = (viewWidth - w) / 2f;
        float top = (viewHeight - h) / 2f;
        return new RectF(left, top, left + w, top + h);
    }
}
