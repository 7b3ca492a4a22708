/*
 * Read access to a crop box: its corners (x0, y0) and (x1, y1), size, center, aspect ratio and
 * rectangle.
 */
package com.vk.crop;

import android.graphics.RectF;

public interface CropGeometry {
    float getCenterX();
    float getCenterY();

    float getCropAspectRatio();
    float getCropWidth();
    float getCropHeight();
    float getX0();
    float getY0();
    float getX1();
    float getY1();

    RectF getCropRect();
}
