package com.vk.attachpicker.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers of the camera and the editors: decoding a camera frame, scaling, cropping and
 * turning.
 */
public final class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Decodes a JPEG (a camera picture) so that its longer side is at most maxSize, mirrored
     * left to right when mirror is set (the front camera).
     */
    public static Bitmap decodeBitmap(byte[] data, boolean mirror, int maxSize) {
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= maxSize) {
            options.inSampleSize *= 2;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
        if (bitmap == null) {
            return null;
        }
        final float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
        if (scale < 1f || mirror) {
            final Matrix matrix = new Matrix();
            matrix.postScale(mirror ? -scale : scale, scale);
            final Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            if (result != bitmap) {
                bitmap.recycle();
            }
            bitmap = result;
        }
        return bitmap;
    }

    /** The bitmap scaled to exactly width x height. */
    public static Bitmap resize(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * The middle of the bitmap with the aspect of width x height, scaled to that size, mirrored
     * left to right when flip is set.
     */
    public static Bitmap cropAndFlip(Bitmap bitmap, int width, int height, boolean flip) {
        final float scale = Math.max((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        final float cropWidth = width / scale;
        final float cropHeight = height / scale;
        final float left = (bitmap.getWidth() - cropWidth) / 2;
        final float top = (bitmap.getHeight() - cropHeight) / 2;
        final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(result);
        if (flip) {
            canvas.scale(-1, 1, width / 2f, height / 2f);
        }
        canvas.drawBitmap(bitmap, new Rect(Math.round(left), Math.round(top), Math.round(left + cropWidth), Math.round(top + cropHeight)),
                new RectF(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /** The bitmap turned by angle degrees; recycleSource frees the original when a new one was made. */
    public static Bitmap rotate(Bitmap bitmap, float angle, boolean recycleSource) {
        if (angle % 360 == 0) {
            return bitmap;
        }
        final Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        final Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        if (recycleSource && result != bitmap) {
            bitmap.recycle();
        }
        return result;
    }
}
