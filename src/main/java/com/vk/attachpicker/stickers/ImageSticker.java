package com.vk.attachpicker.stickers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * A picture sticker: a bitmap shown width pixels wide (its height keeps the bitmap's proportions).
 * source names where it came from (a sticker pack's sticker id), null for a picked image.
 */
public class ImageSticker extends Sticker2 {
    private final Bitmap bitmap;
    private final float width;
    private final float height;
    private final String source;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);

    public ImageSticker(Bitmap bitmap, int width, String source) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = bitmap.getWidth() > 0 ? width * bitmap.getHeight() / (float) bitmap.getWidth() : width;
        this.source = source;
    }

    public final String getSource() {
        return source;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    public void draw(Canvas canvas) {
        paint.setAlpha(getAlpha());
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, width, height), paint);
    }

    @Override
    public float getTextWidth() {
        return width;
    }

    @Override
    public float getTextHeight() {
        return height;
    }
}
