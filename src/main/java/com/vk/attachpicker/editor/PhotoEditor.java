/*
 * Keeps one photo and the images derived from it for an editor: the full source bitmap, a copy
 * cropped and scaled to CropConstants.MAX_SIZE, and an enhanced copy of that scaled image. The
 * source is loaded lazily from either a File or a MediaStoreEntry. Both derived bitmaps are cached
 * together with a copy of the crop they were built from. Each is rebuilt when the current crop no
 * longer equals that copy or when the bitmap has been recycled. The chain runs getFilteredBitmap →
 * getScaledBitmap → loadSourceBitmap, and a null result at any step returns null.
 */
package com.vk.attachpicker.editor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;

import com.vk.attachpicker.jni.Native;
import com.vk.core.util.RxUtils;
import com.vk.core.util.Screen;
import com.vk.crop.CropConstants;
import com.vk.crop.CropGeometry;
import com.vk.crop.CropUtils;
import com.vk.crop.TransformState;
import com.vk.imageloader.ImageLoader;
import com.vk.mediastore.MediaStoreEntry;

import java.io.File;

public final class PhotoEditor {
    private final File      file;
    private final MediaStoreEntry entry;
    private Bitmap sourceBitmap;
    private Bitmap scaledBitmap;
    private Bitmap filteredBitmap;
    private TransformState crop;
    private TransformState scaledCrop;
    private TransformState filteredCrop;
    private float scale;

    public PhotoEditor(MediaStoreEntry entry) {
        this.entry = entry;
        this.file = null;
    }

    public PhotoEditor(File file) {
        this.file = file;
        this.entry = null;
    }

    public final TransformState getCrop() {
        return crop;
    }

    public final void setCrop(TransformState crop) {
        // The first call allocates crop with the given state's size. Later calls copy into the
        // existing object, so a caller's reference from getCrop sees the change.
        if (this.crop == null) {
            this.crop = new TransformState(crop.getWidth(), crop.getHeight());
        }
        this.crop.copyFrom(crop);
    }

    /**
     * Needs a crop, either from setCrop or from a successful loadSourceBitmap. It maps the
     * MAX_SIZE crop matrix to the screen width inside contentRect.
     */
    public final Matrix matrixFor(RectF contentRect) {
        return CropUtils.scaleMatrix(crop.copyMatrix(),
                CropConstants.MAX_SIZE, Screen.getWidth(), contentRect);
    }

    public final synchronized Bitmap loadSourceBitmap() {
        if (sourceBitmap == null || sourceBitmap.isRecycled()) {
            // A garbage collection runs before decoding, so the full-size image has more memory to
            // fit in.
            System.gc();
            if (sourceBitmap == null || sourceBitmap.isRecycled()) {
                if (file != null) {
                    sourceBitmap = RxUtils.getOrNull(ImageLoader.load(Uri.fromFile(file), ImageLoader.createOptions(true)));
                } else {
                    sourceBitmap = RxUtils.getOrNull(ImageLoader.load(entry.uri, ImageLoader.createOptions(true)));
                }
            }
            if (sourceBitmap == null) {
                return null;
            }
            // Every fresh load, including a reload after the bitmap was recycled, replaces crop
            // with a reset one sized to the new bitmap. An earlier setCrop is lost.
            crop = new TransformState(sourceBitmap.getWidth(), sourceBitmap.getHeight());
            crop.resetToCrop();
        }
        return sourceBitmap;
    }

    public final synchronized Bitmap getScaledBitmap() {
        if (loadSourceBitmap() == null) {
            return null;
        }
        // The cached scaled bitmap is reused only while it is alive and was built from a crop
        // equal to the current one. Any crop change triggers a new crop and scale of the source.
        if (scaledCrop == null || scaledBitmap == null || scaledBitmap.isRecycled() ||
                !scaledCrop.equals(crop)) {
            scaledBitmap = CropUtils.cropBitmap(sourceBitmap,
                    cropFor((int) CropConstants.MAX_SIZE), crop.copyMatrix(),
                    (int) CropConstants.MAX_SIZE);
            scaledCrop = new TransformState(scaledBitmap.getWidth(), scaledBitmap.getHeight());
            scaledCrop.copyFrom(crop);
        }
        return scaledBitmap;
    }

    public final synchronized Bitmap getFilteredBitmap() {
        if (getScaledBitmap() == null) {
            return null;
        }
        if (filteredCrop == null || filteredBitmap == null || filteredBitmap.isRecycled() ||
                !filteredCrop.equals(crop)) {
            // Works on a mutable ARGB_8888 copy, so the native pass changes only the filtered
            // image and scaledBitmap stays as it was.
            filteredBitmap = scaledBitmap.copy(Bitmap.Config.ARGB_8888, true);
            Native.enhance(filteredBitmap, 1f);
            filteredBitmap.prepareToDraw();
            filteredCrop = new TransformState(filteredBitmap.getWidth(), filteredBitmap.getHeight());
            filteredCrop.copyFrom(crop);
        }
        return filteredBitmap;
    }

    /**
     * Builds a new bitmap on every call without caching. The matrix is rescaled from MAX_SIZE to
     * the requested width.
     */
    public final Bitmap scaledBitmapFor(int width) {
        if (loadSourceBitmap() == null) {
            return null;
        }
        return CropUtils.cropBitmap(sourceBitmap, cropFor(width), CropUtils.scaleMatrixTo(crop.copyMatrix(), CropConstants.MAX_SIZE, width), (int) CropConstants.MAX_SIZE);
    }

    private CropGeometry cropFor(int result) {
        // The crop geometry for an output size: result is the target width, and toCropSpace
        // converts it to the matching value in crop space.
        return CropUtils.createCropInfo(result, (int) crop.toCropSpace(result));
    }

    public final float getScale() {
        return this.scale;
    }

    /**
     * Only stored and returned; no other method here reads it.
     */
    public final void setScale(float scale) {
        this.scale = scale;
    }
}
