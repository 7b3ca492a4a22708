/*
 * Finds the smallest uniform scale at which a rectangle of a given size, rotated and then scaled
 * about a fixed pivot, fully covers a target rectangle centred on the same pivot. fitScale places
 * the target corners in imageCorners. It then calls rotateCorners many times, and each call
 * rewrites rotatedCorners for one candidate scale. After each call, PolygonUtils.containsAll tests
 * coverage. The corner arrays, matrix and coords are mutable fields shared by both methods, so an
 * instance serves one call at a time.
 */
package com.vk.crop;

import android.graphics.Matrix;
import android.graphics.PointF;

import com.vk.core.util.PolygonUtils;

public final class CropBounds {
    /**
     * A pivot coordinate rather than a scale: both rectangles are centred on (5000, 5000), and
     * rotation and scaling happen about that point.
     */
    private final static float scaleFactor = 5000f;
    private final PointF[] imageCorners = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
    private final PointF[] rotatedCorners = new PointF[] { new PointF(), new PointF(), new PointF(), new PointF() };
    private final Matrix matrix = new Matrix();
    private final float[] coords = new float[8];

    /**
     * Builds a w by h rectangle around the pivot, with corners in the order top-left, top-right,
     * bottom-right, bottom-left. It rotates the rectangle by angle degrees, scales it by scale,
     * and writes the result into rotatedCorners.
     */
    private void rotateCorners(final float angle, final float scale, final float w, final float h) {
        coords[0] = scaleFactor - w / 2;
        coords[1] = scaleFactor - h / 2;
        coords[2] = scaleFactor + w / 2;
        coords[3] = scaleFactor - h / 2;
        coords[4] = scaleFactor + w / 2;
        coords[5] = scaleFactor + h / 2;
        coords[6] = scaleFactor - w / 2;
        coords[7] = scaleFactor + h / 2;

        // The matrix is shared across calls and post-operations accumulate, so it must be reset
        // before each candidate.
        matrix.reset();
        matrix.postRotate(angle, scaleFactor, scaleFactor);
        matrix.postScale(scale, scale, scaleFactor, scaleFactor);
        matrix.mapPoints(coords);

        rotatedCorners[0].x = coords[0];
        rotatedCorners[0].y = coords[1];
        rotatedCorners[1].x = coords[2];
        rotatedCorners[1].y = coords[3];
        rotatedCorners[2].x = coords[4];
        rotatedCorners[2].y = coords[5];
        rotatedCorners[3].x = coords[6];
        rotatedCorners[3].y = coords[7];
    }

    // Smallest scale at which the rotated image covers the target rect,
    // searched in steps of 0.1, then 0.01, then 0.001
    public final float fitScale(final float degrees, final float w, final float h, final boolean invert, final float targetW, final float targetH) {
        // imageCorners holds the target rectangle here, in the same corner order as
        // rotatedCorners.
        imageCorners[0].x = scaleFactor - targetW / 2;
        imageCorners[0].y = scaleFactor - targetH / 2;
        imageCorners[1].x = scaleFactor + targetW / 2;
        imageCorners[1].y = scaleFactor - targetH / 2;
        imageCorners[2].x = scaleFactor + targetW / 2;
        imageCorners[2].y = scaleFactor + targetH / 2;
        imageCorners[3].x = scaleFactor - targetW / 2;
        imageCorners[3].y = scaleFactor + targetH / 2;

        float w1, h1;
        // Callers pass invert for odd quarter turns, so the image's width and height trade places.
        if (invert) {
            w1 = h;
            h1 = w;
        } else {
            w1 = w;
            h1 = h;
        }

        // Search pass 1 walks q from 0.001 in steps of 0.1 up to 20. At the first covering q it
        // backs off one step. For example, if q = 1.201 is the first that covers, left becomes
        // 1.101, and the next pass starts there with a finer step.
        float left = 0;
        float right = 20.0f;
        float q = 0.001f;
        float step = 0.1f;
        while (q < right) {
            rotateCorners(degrees, q, w1, h1);
            if (!PolygonUtils.containsAll(rotatedCorners, imageCorners)) {
                q += step;
            } else {
                if (q >= step) {
                    left = q - step;
                } else {
                    left = q;
                }

                break;
            }
        }

        float k = left;
        step = 0.01f;
        while (k < right) {
            rotateCorners(degrees, k, w1, h1);
            if (!PolygonUtils.containsAll(rotatedCorners, imageCorners)) {
                k += step;
            } else {
                if (k >= step) {
                    left = k - step;
                } else {
                    left = k;
                }
                break;
            }
        }

        k = left;
        step = 0.001f;
        while (k < right) {
            rotateCorners(degrees, k, w1, h1);
            // The finest pass returns one step of 0.001 above the first covering value, which
            // leaves a small margin beyond the exact fit.
            if (PolygonUtils.containsAll(rotatedCorners, imageCorners)) {
                return k + step;
            }
            k += step;
        }

        // This is reached only when no scale below 20 covers the target.
        return 1;
    }
}
