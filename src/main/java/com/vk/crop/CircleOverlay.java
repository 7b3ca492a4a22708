package com.vk.crop;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;

/** A round crop (avatars): a circle in a square box, the outside dimmed; the box itself stays put. */
public class CircleOverlay extends CropOverlay {

    private final Path path = new Path();

    public CircleOverlay(Context context) {
        super(context);
    }

    @Override
    public RectF getTargetCropRect(float aspect) {
        return super.getTargetCropRect(1f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addCircle(getCenterX(), getCenterY(), Math.min(getCropWidth(), getCropHeight()) / 2f, Path.Direction.CCW);
        canvas.drawPath(path, dimPaint);
        canvas.drawCircle(getCenterX(), getCenterY(), Math.min(getCropWidth(), getCropHeight()) / 2f, linePaint);
    }
}
