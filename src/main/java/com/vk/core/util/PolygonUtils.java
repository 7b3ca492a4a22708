/*
 * Tests points against a convex polygon. A point is inside when it lies on the same side of every
 * edge, and edges it nearly touches are ignored. containsAll stops at the first point that fails.
 */
package com.vk.core.util;

import android.graphics.PointF;

/** Geometry of convex polygons given by their corners in order. */
public final class PolygonUtils {

    private static final float EPSILON = 0.01f;

    private PolygonUtils() {
    }

    /** Whether every point lies inside the polygon or on its edge. */
    public static boolean containsAll(PointF[] polygon, PointF[] points) {
        for (PointF point : points) {
            if (!contains(polygon, point)) {
                return false;
            }
        }
        return true;
    }

    private static boolean contains(PointF[] polygon, PointF point) {
        int sign = 0;
        for (int i = 0; i < polygon.length; i++) {
            PointF a = polygon[i];
            PointF b = polygon[(i + 1) % polygon.length];
            // Positive when the point is left of edge a→b: a(0,0), b(1,0), point(0.5,1) gives 1.
            float cross = (b.x - a.x) * (point.y - a.y) - (b.y - a.y) * (point.x - a.x);
            // The tolerance grows with the edge's length, at least 1. For a 10-unit edge, a cross
            // of 0.1 or less counts as on the line.
            if (Math.abs(cross) <= EPSILON * Math.max(1f, Math.abs(b.x - a.x) + Math.abs(b.y - a.y))) {
                continue;
            }
            int s = cross > 0 ? 1 : -1;
            // The first decided edge fixes the side, so corners may run either way round.
            if (sign == 0) {
                sign = s;
            } else if (s != sign) {
                return false;
            }
        }
        return true;
    }
}
