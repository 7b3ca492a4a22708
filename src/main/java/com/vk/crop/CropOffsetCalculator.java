/*
 * Computes how far an axis-aligned rectangle must move to lie within the bounding box of a
 * four-point polygon. For a rotated polygon, both shapes are first rotated by -angle about the
 * origin. The offset is clamped in that frame and rotated back by +angle. The polygon array is
 * overwritten with its rotated points, and every call returns the same PointF instance.
 */
package com.vk.crop;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

public final class CropOffsetCalculator {
    private final RectF rect = new RectF();
    private final Matrix matrix = new Matrix();
    private final float[] coords = new float[8];
    private final PointF offset = new PointF();
    private final float[] point = new float[2];

    public final PointF computeOffset(final PointF[] polygon, float rw, float rh, float x, float y, final float angle) {
        offset.set(0, 0);

        // Below 0.001 degrees the rotation is skipped and the polygon is left untouched.
        if (Math.abs(angle) < 0.001f) {
            clampOffset(polygon, rw, rh, x, y, offset);
        } else {
            rect.set(x, y, x + rw, y + rh);
            matrix.reset();
            matrix.postRotate(-angle, 0, 0);

            coords[0] = polygon[0].x;
            coords[1] = polygon[0].y;
            coords[2] = polygon[1].x;
            coords[3] = polygon[1].y;
            coords[4] = polygon[2].x;
            coords[5] = polygon[2].y;
            coords[6] = polygon[3].x;
            coords[7] = polygon[3].y;
            matrix.mapPoints(coords);
            polygon[0].x = coords[0];
            polygon[0].y = coords[1];
            polygon[1].x = coords[2];
            polygon[1].y = coords[3];
            polygon[2].x = coords[4];
            polygon[2].y = coords[5];
            polygon[3].x = coords[6];
            polygon[3].y = coords[7];

            // mapRect replaces the rectangle with the bounding box of its rotated corners.
            matrix.mapRect(rect);

            x = rect.left;
            y = rect.top;
            rw = rect.width();
            rh = rect.height();

            clampOffset(polygon, rw, rh, x, y, offset);

            // rotate the offset back into screen space
            point[0] = offset.x;
            point[1] = offset.y;
            // The matrix still holds -angle, so posting 2·angle gives a net +angle back into
            // screen space.
            matrix.postRotate(angle * 2, 0, 0);
            matrix.mapPoints(point);
            offset.x = point[0];
            offset.y = point[1];
        }

        return offset;
    }

    /**
     * Clamps against the polygon's bounding box, not the exact polygon. For example, with box x
     * 10..110 and rect x 0, width 50, offset.x = 10. The far-edge check runs last and wins: with
     * width 200, offset.x becomes 110 − 200 = −90. An axis already inside keeps offset 0.
     */
    private static void clampOffset(PointF[] polygon, final float rw, final float rh, float rx, float ry, final PointF offset) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;

        for (int i = 0; i < polygon.length; i++) {
            if (polygon[i].x < minX) {
                minX = polygon[i].x;
            }
            if (polygon[i].x > maxX) {
                maxX = polygon[i].x;
            }
            if (polygon[i].y < minY) {
                minY = polygon[i].y;
            }
            if (polygon[i].y > maxY) {
                maxY = polygon[i].y;
            }
        }

        if (rx < minX) {
            offset.x = minX - rx;
        }

        if (ry < minY) {
            offset.y = minY - ry;
        }

        if (rx + rw > maxX) {
            offset.x = maxX - rx - rw;
        }

        if (ry + rh > maxY) {
            offset.y = maxY - ry - rh;
        }
    }
}
