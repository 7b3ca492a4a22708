/*
 * Binds a MediaStoreEntry and its selection number. The image is reloaded only when a different
 * entry object arrives, while every bind triggers a redraw. onDraw paints overlays on top of the
 * image the superclass draws: a shade when selected, the video length, and the check circle. A
 * touch inside the top-right square around the check is consumed here and reported on ACTION_UP;
 * any other touch goes to LocalImageView.
 */
package com.vk.attachpicker.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.core.util.Screen;
import com.vk.mediastore.MediaStoreEntry;

import java.util.Locale;

/**
 * A square cell of the picker's grid: the entry's thumbnail, a video's length at the bottom and,
 * when a check listener is set, the check circle at the top right (the selection number inside when
 * selected). The gallery's viewer opens from and closes onto this cell's image.
 */
public class GalleryItemView extends LocalImageView {

    public interface CheckListener {
        void onCheckClick();
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    /**
     * The check circle's centre sits checkMargin + checkRadius in from the top and right edges;
     * onDraw and the hit test in onTouchEvent share this geometry.
     */
    private final int checkRadius = Screen.dp(11);
    private final int checkMargin = Screen.dp(6);
    @Nullable private MediaStoreEntry entry;
    @Nullable private CheckListener checkListener;
    private int selectionNumber;

    public GalleryItemView(Context context) {
        super(context);
        setActualScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        setPlaceholderColor(0xFFE5EBF1);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextSize(Screen.dp(12));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(Screen.dp(1), 0, 0, 0x80000000);
        checkPaint.setStrokeWidth(Screen.dp(2));
        shadePaint.setColor(0x66000000);
    }

    public void setCheckListener(@Nullable CheckListener listener) {
        checkListener = listener;
        invalidate();
    }

    /** selectionNumber: the entry's place in the selection, from 1; 0 when it is not selected. */
    public void bind(MediaStoreEntry entry, int selectionNumber) {
        this.selectionNumber = selectionNumber;
        // This is a reference comparison: rebinding the same entry only updates the number and
        // redraws, without starting a new load.
        if (this.entry != entry) {
            this.entry = entry;
            load(entry, true);
        }
        invalidate();
    }

    @Nullable
    public MediaStoreEntry getStoreEntry() {
        return entry;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The cell is always square: its height is its width, whatever heightMeasureSpec asks for.
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The image is drawn first so that the shade, text and check land on top of it.
        super.onDraw(canvas);
        if (entry == null) {
            return;
        }
        if (selectionNumber > 0) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), shadePaint);
        }
        if (entry.isVideo) {
            int seconds = entry.duration;
            // entry.duration is treated as seconds, so 125 prints as "2:05". Locale.US keeps the
            // digits ASCII.
            String text = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
            canvas.drawText(text, getWidth() / 2f, getHeight() - Screen.dp(6), textPaint);
        }
        if (checkListener != null) {
            float cx = getWidth() - checkMargin - checkRadius;
            float cy = checkMargin + checkRadius;
            if (selectionNumber > 0) {
                checkPaint.setStyle(Paint.Style.FILL);
                checkPaint.setColor(0xFF5181B8);
                canvas.drawCircle(cx, cy, checkRadius, checkPaint);
                // ascent is negative, so subtracting half of ascent + descent lowers the baseline
                // until the digits sit vertically centred on cy.
                canvas.drawText(String.valueOf(selectionNumber), cx, cy - (textPaint.ascent() + textPaint.descent()) / 2f, textPaint);
            } else {
                checkPaint.setStyle(Paint.Style.STROKE);
                checkPaint.setColor(0xFFFFFFFF);
                canvas.drawCircle(cx, cy, checkRadius, checkPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The hit area is a square of side 2 × (margin + radius) in the top-right corner, larger
        // than the circle: with 6 dp and 11 dp, that is 34 dp.
        if (checkListener != null && event.getX() > getWidth() - 2 * (checkMargin + checkRadius)
                && event.getY() < 2 * (checkMargin + checkRadius)) {
            // Every action in that area is consumed so the cell's own touch handling never sees
            // it; only the release fires the callback.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                checkListener.onCheckClick();
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
