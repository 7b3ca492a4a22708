/*
 * Static helpers for cropping. They render a cropped bitmap from a view-space matrix and rescale
 * matrices between sizes. They apply or reverse a scale-and-shift on a TransformState. They also
 * size a crop rectangle of a given ratio inside a padded view, and build a CropGeometry for a
 * plain w by h area.
 */
package com.vk.crop;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public final class CropUtils {
    /**
     * FILTER_BITMAP_FLAG makes scaled draws use bilinear filtering.
     */
    private static final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);

    public static Bitmap cropBitmap(final Bitmap source, final CropGeometry cropInfo, final Matrix matrix, int newW) {
        // The longer output side equals the requested newW. Ratio 2 gives 1000×500. Ratio 0.5
        // first gives newH 2000, then swaps to 500×1000.
        int newH = (int) (newW / cropInfo.getCropAspectRatio());
        float factor = ((float) newW) / newH;
        if (newH > newW) {
            int temp = newW;
            newW = (int) (newW * factor);
            newH = temp;
        }

        Bitmap result = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);

        Matrix m = new Matrix(matrix);
        // scale maps the crop width onto the output width. The origin shift at the end moves the
        // crop's top-left corner, scaled, toward the bitmap origin.
        float scale = newW / cropInfo.getCropWidth();
        float dx = (newW - cropInfo.getCropWidth()) / 2;
        m.postTranslate(dx, dx);
        dx = newW / 2;
        m.postScale(scale, scale, dx, dx);
        m.postTranslate(-cropInfo.getX0() * scale, -cropInfo.getY0() * scale);

        new Canvas(result).drawBitmap(source, m, paint);

        return result;
    }

    public static Matrix scaleMatrix(final Matrix matrix, final float fromSize, final float toSize, final RectF dst) {
        Matrix m = new Matrix(matrix);

        // The two factors combine to dst.width / fromSize about the origin. For example, fromSize
        // 1000 and dst width 500 give 0.5.
        float factor = toSize / fromSize;
        m.postScale(factor, factor, 0, 0);

        factor = dst.width() / toSize;
        m.postScale(factor, factor, 0, 0);
        return m;
    }

    public static Matrix scaleMatrixTo(final Matrix matrix, final float fromSize, final float toSize) {
        Matrix m = new Matrix(matrix);
        float factor = toSize / fromSize;
        m.postScale(factor, factor, 0, 0);
        return m;
    }

    public static void applyCropTransform(final TransformState state, final float cropWidth, final float dx, final float dy) {
        // Both steps use the origin as pivot. undoCropTransform applies the inverses in reverse
        // order, which restores the matrix, scale and translation totals.
        state.scale(cropWidth / CropConstants.MAX_SIZE, 0, 0);
        state.translate(dx, dy);
    }

    public static void undoCropTransform(final TransformState state, final float cropWidth, final float dx, final float dy) {
        state.translate(-dx, -dy);
        state.scale(CropConstants.MAX_SIZE / cropWidth, 0, 0);
    }

    /**
     * Returns the largest rectangle of cropRatio centred in the padded frame. For example, a
     * 1000×800 view, no padding and ratio 2 give frame ratio 1.25. Full width is used with
     * half-height 250, giving (0, 150, 1000, 650).
     */
    public static RectF computeCropRect(final float cropRatio, final float viewW, final float viewH,
                                        final float paddingLeft, final float paddingTop, final float paddingRight, final float paddingBottom) {
        // padding is subtracted from viewW and viewH

        float x0, y0, x1, y1;
        float frameW = viewW - paddingLeft - paddingRight;
        float frameH = viewH - paddingTop - paddingBottom;
        float frameSquare = Math.min(frameW, frameH);
        float outSquare = frameW / frameH;
        // Ratios within 0.0001 of 1 take the square branch, sized by the shorter frame side.
        if (Math.abs(1 - cropRatio) < 0.0001f) {
            x0 = paddingLeft + frameW / 2 - frameSquare / 2;
            y0 = paddingTop + frameH / 2 - frameSquare / 2;
            x1 = paddingLeft + frameW / 2 + frameSquare / 2;
            y1 = paddingTop + frameH / 2 + frameSquare / 2;
        } else if (cropRatio > outSquare) {
            // A ratio wider than the frame fills the full width, and the height follows from the
            // ratio. The else branch fills the full height instead.
            float h = (frameW / cropRatio / 2);
            x1 = paddingLeft + frameW / 2 + frameW / 2;
            y1 = paddingTop + frameH / 2 + h;
            y0 = paddingTop + frameH / 2 - h;
            x0 = paddingLeft + frameW / 2 - frameW / 2;
        } else {
            float w = (frameH * cropRatio / 2);
            x0 = paddingLeft + frameW / 2 - w;
            y0 = paddingTop + frameH / 2 - frameH / 2;
            x1 = paddingLeft + frameW / 2 + w;
            y1 = paddingTop + frameH / 2 + frameH / 2;
        }

        return new RectF(x0, y0, x1, y1);
    }

    public static CropGeometry createCropInfo(final int w, final int h) {
        // w / 2 is integer division, so an odd width such as 5 gives centre 2.
        final float centerX = w / 2;
        final float centerY = h / 2;
        final float aspect = (float) w / h;
        // Only ratio, size and centre carry values. All edge getters return 0, and getCropRect
        // returns null.
        return new CropGeometry() {
            @Override
            public float getCropAspectRatio() {
                return aspect;
            }

            @Override
            public float getCenterX() {
                return centerX;
            }

            @Override
            public float getCenterY() {
                return centerY;
            }

            @Override
            public float getCropWidth() {
                return w;
            }

            @Override
            public float getCropHeight() {
                return h;
            }

            @Override
            public RectF getCropRect() {
                return null;
            }

            @Override
            public float getX0() {
                return 0;
            }

            @Override
            public float getX1() {
                return 0;
            }

            @Override
            public float getY0() {
                return 0;
            }

            @Override
            public float getY1() {
                return 0;
            }
        };
    }
}
