/*
 * Draws a promo picture from up to three bitmaps into an offscreen buffer the size of the phone
 * image. The middle image is centred on the phone. When the phone is taller than the view, the
 * bottom scrim erases the lower edge through a DST_OUT paint. loadImages must run first, because
 * measuring and drawing check ready. Until then the view draws nothing and measures only from
 * padding and the base minimums.
 */
package com.vk.music.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import sova.x.R;

public class MusicPromoImage extends View {
    private BitmapDrawable phoneDrawable;
    private BitmapDrawable overlayDrawable;
    private BitmapDrawable scrimDrawable;

    private int tileX;
    /**
     * Set only at the end of loadImages; it guards measure and draw against the drawables and
     * buffer still being null.
     */
    private boolean ready = false;

    private Bitmap buffer;
    private Canvas bufferCanvas;
    private Paint maskPaint;

    public MusicPromoImage(Context context) {
        super(context);
    }

    public MusicPromoImage(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MusicPromoImage(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Prepares the drawables and the offscreen buffer used for drawing.
     * Only the middle image is taken from the arguments.
     */
    public final void loadImages(@DrawableRes int phoneResId, @DrawableRes int middleResId, @DrawableRes int scrimResId) {
        phoneDrawable = loadDrawable(R.drawable.music_promo_phone);
        overlayDrawable = loadDrawable(middleResId);
        scrimDrawable = loadDrawable(R.drawable.music_promo_scrim_bottom);

        // The buffer takes the phone's intrinsic size, so any part of the middle image that
        // extends past the phone is clipped.
        buffer = Bitmap.createBitmap(phoneDrawable.getIntrinsicWidth(), phoneDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
        maskPaint = new Paint();
        maskPaint.setAntiAlias(true);
        // DST_OUT keeps the destination scaled by one minus the source alpha, so opaque scrim
        // pixels erase the buffer instead of painting over it.
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

        ready = true;
    }

    private BitmapDrawable loadDrawable(@DrawableRes int resId) {
        BitmapDrawable drawable = (BitmapDrawable) getResources().getDrawable(resId);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    @Override
    protected int getSuggestedMinimumWidth() {
        int def = super.getSuggestedMinimumWidth();
        if (ready) {
            // The minimum is the larger of the phone and middle image sizes.
            def = Math.max(def, phoneDrawable.getMinimumWidth());
            def = Math.max(def, overlayDrawable.getMinimumWidth());
        }
        return def;
    }

    @Override
    protected int getSuggestedMinimumHeight() {
        int def = super.getSuggestedMinimumHeight();
        if (ready) {
            def = Math.max(def, phoneDrawable.getMinimumHeight());
            def = Math.max(def, overlayDrawable.getMinimumHeight());
        }
        return def;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dw = getPaddingLeft() + getPaddingRight();
        int dh = getPaddingTop() + getPaddingBottom();

        // Takes the larger of padding and image size rather than their sum. Example: 32px of
        // horizontal padding and a 300px phone give w = 300. resolveSizeAndState then uses the
        // spec size for EXACTLY and caps w for AT_MOST.
        final int w = Math.max(dw, getSuggestedMinimumWidth());
        final int h = Math.max(dh, getSuggestedMinimumHeight());
        final int widthSize = resolveSizeAndState(w, widthMeasureSpec, 0);
        final int heightSize = resolveSizeAndState(h, heightMeasureSpec, 0);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!ready) return;

        // The buffer is reused across frames, so it is cleared before each composite.
        bufferCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        bufferCanvas.drawBitmap(phoneDrawable.getBitmap(), 0, 0, null);
        // Centres the middle image on the phone. Example: a 400px phone and a 300px overlay give
        // dx = 50; odd differences round toward zero.
        int dx = (phoneDrawable.getIntrinsicWidth() - overlayDrawable.getIntrinsicWidth()) / 2;
        int dy = (phoneDrawable.getIntrinsicHeight() - overlayDrawable.getIntrinsicHeight()) / 2;
        // Save and restore keep the translation limited to the overlay draw.
        bufferCanvas.save();
        bufferCanvas.translate(dx, dy);

        bufferCanvas.drawBitmap(overlayDrawable.getBitmap(), 0, 0, null);
        bufferCanvas.restore();

        // The scrim is applied only when the phone bitmap is taller than the view. It is aligned
        // to the view's bottom edge and tiled across the view width. Example: width 720 and a
        // 256px scrim put tiles at x = 0, 256 and 512.
        if (phoneDrawable.getBitmap().getHeight() > getHeight()) {
            for (tileX = 0; tileX < getWidth(); tileX += scrimDrawable.getBitmap().getWidth()) {
                bufferCanvas.drawBitmap(scrimDrawable.getBitmap(), tileX, getHeight() - scrimDrawable.getBitmap().getHeight(), maskPaint);
            }
        }

        // The finished buffer is drawn at the view's origin at its own pixel size.
        canvas.drawBitmap(buffer, 0, 0, null);
    }
}
