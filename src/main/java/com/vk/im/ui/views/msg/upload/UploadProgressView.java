/*
 * Draws an upload indicator: a filled circle, a progress ring whose sweep follows progressValue
 * between progressMin and progressMax, and an optional cancel icon in the centre. The constructors
 * read XML attributes in initAttributes and apply them through the public setters, which request a
 * layout, a redraw or both. onMeasure picks a square side from the smaller of the available width
 * and height and derives the stroke width from it. onLayout then turns that stroke width into the
 * ring inset and the icon bounds, and onDraw only reads those bounds and paints. As a result, a
 * new line width or threshold takes effect only after the next measure and layout pass.
 */
package com.vk.im.ui.views.msg.upload;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;

import com.vk.core.util.Screen;
import com.vk.im.ui.R;
import com.vk.im.ui.views.MeasureSpecUtils;

public class UploadProgressView extends View {
    /**
     * Fallbacks passed to getColor, but the getter is only reached after hasValue has found the
     * attribute; without the attribute, the paint keeps the colour it was created with.
     */
    private final static int DEFAULT_LAYER_COLOR = Color.parseColor("#88000000");
    private final static int DEFAULT_LINE_COLOR = Color.parseColor("#ffffff");

    /**
     * Upper limits passed to MeasureSpecUtils in onMeasure; Integer.MAX_VALUE when the attribute
     * is absent.
     */
    private int maximumWidth;
    private int maximumHeight;

    /**
     * The setters store any int; clamping the value into the range happens only in onDraw, when
     * the sweep is computed.
     */
    private int progressMin;
    private int progressMax;
    private int progressValue;

    private Paint layerPaint;

    private Paint linePaint;
    /**
     * lineWidth is the configured stroke, while currentLineWidth is the stroke actually applied
     * after onMeasure has thinned it for small sizes; onLayout uses currentLineWidth for the ring
     * inset.
     */
    private int lineWidth;
    private int currentLineWidth;
    /**
     * Pixel size below which the stroke is thinned; it stays 0 unless set, so any non-negative
     * available size keeps the full width.
     */
    private int lineDownScaleThreshold;

    private Drawable cancelIconDrawable;
    /**
     * The icon is drawn only when it is non-null and this flag is true; its bounds are still
     * computed in onLayout while it is hidden.
     */
    private boolean cancelIconVisible;

    /**
     * outerBounds is the padded content box used for the background circle; arcBounds is a square
     * centred in it and inset by half the stroke, so the stroke's outer edge stays inside
     * outerBounds.
     */
    private RectF outerBounds;
    private RectF arcBounds;
    /**
     * Canvas angles start at three o'clock and grow clockwise, so -90 starts the ring at the top.
     */
    private int startAngle = -90;

    public UploadProgressView(Context context) {
        super(context);
        initAttributes(context, null, 0, 0);
    }

    public UploadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0, 0);
    }

    public UploadProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public UploadProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initAttributes(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * All constructors share this method. The bounds and paints must exist before the setters run,
     * because setLayerColor and setLineColor write straight into the paints and onMeasure and
     * onLayout read the bounds.
     */
    private void initAttributes(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        outerBounds = new RectF();
        arcBounds = new RectF();

        layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        layerPaint.setStyle(Paint.Style.FILL);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);

        // Stays 0 until the first onMeasure.
        currentLineWidth = 0;

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.UploadProgressView, defStyleAttr, defStyleRes);
        // Missing maximum sizes default to Integer.MAX_VALUE and missing progress attributes
        // default to 0.
        setMaximumWidth(a.getDimensionPixelSize(R.styleable.UploadProgressView_android_maxWidth, Integer.MAX_VALUE));
        setMaximumHeight(a.getDimensionPixelSize(R.styleable.UploadProgressView_android_maxHeight, Integer.MAX_VALUE));
        setProgressMin(a.getInteger(R.styleable.UploadProgressView_vkim_progressMin, 0));
        setProgressMax(a.getInteger(R.styleable.UploadProgressView_vkim_progressMax, 0));
        setProgressValue(a.getInteger(R.styleable.UploadProgressView_vkim_progressValue, 0));
        // Colours, width, threshold and icon are set only when present, so an absent attribute
        // leaves the existing state alone instead of applying the getter's fallback.
        if (a.hasValue(R.styleable.UploadProgressView_vkim_layerColor)) {
            setLayerColor(a.getColor(R.styleable.UploadProgressView_vkim_layerColor, DEFAULT_LAYER_COLOR));
        }
        if (a.hasValue(R.styleable.UploadProgressView_vkim_lineColor)) {
            setLineColor(a.getColor(R.styleable.UploadProgressView_vkim_lineColor, DEFAULT_LINE_COLOR));
        }
        if (a.hasValue(R.styleable.UploadProgressView_vkim_lineWidth)) {
            setLineWidth(a.getDimensionPixelSize(R.styleable.UploadProgressView_vkim_lineWidth, Screen.dpToPx(2)));
        }
        if (a.hasValue(R.styleable.UploadProgressView_vkim_lineDownScaleThreshold)) {
            setLineDownScaleThreshold(a.getDimensionPixelSize(R.styleable.UploadProgressView_vkim_lineDownScaleThreshold, 0));
        }
        if (a.hasValue(R.styleable.UploadProgressView_vkim_cancelIcon)) {
            setCancelIconDrawable(a.getDrawable(R.styleable.UploadProgressView_vkim_cancelIcon));
        }
        // Visibility defaults to whether an icon was set just above, so a declared icon shows
        // unless this attribute says otherwise.
        setCancelIconVisible(a.getBoolean(R.styleable.UploadProgressView_vkim_cancelIconVisible,
                getCancelIcon() != null));

        // The TypedArray must be recycled after obtainStyledAttributes and cannot be read
        // afterwards, so every attribute is read before this call.
        a.recycle();
    }

    /**
     * Applies the same attribute rules as initAttributes to a TypedArray the caller supplies; it
     * does not recycle that array, so the caller still owns it.
     */
    @SuppressWarnings("unused")
    private void setupAttrsStyle(TypedArray a) {
        setMaximumWidth(a.getDimensionPixelSize(R.styleable.UploadProgressView_android_maxWidth, Integer.MAX_VALUE));
        setMaximumHeight(a.getDimensionPixelSize(R.styleable.UploadProgressView_android_maxHeight, Integer.MAX_VALUE));
        setProgressMin(a.getInteger(R.styleable.UploadProgressView_vkim_progressMin, 0));
        setProgressMax(a.getInteger(R.styleable.UploadProgressView_vkim_progressMax, 0));
        setProgressValue(a.getInteger(R.styleable.UploadProgressView_vkim_progressValue, 0));
        if (a.hasValue(R.styleable.UploadProgressView_vkim_layerColor)) {
            setLayerColor(a.getColor(R.styleable.UploadProgressView_vkim_layerColor, DEFAULT_LAYER_COLOR));
        }
        if (a.hasValue(R.styleable.UploadProgressView_vkim_lineColor)) {
            setLineColor(a.getColor(R.styleable.UploadProgressView_vkim_lineColor, DEFAULT_LINE_COLOR));
        }
        if (a.hasValue(R.styleable.UploadProgressView_vkim_lineWidth)) {
            setLineWidth(a.getDimensionPixelSize(R.styleable.UploadProgressView_vkim_lineWidth, Screen.dpToPx(2)));
        }
        if (a.hasValue(R.styleable.UploadProgressView_vkim_lineDownScaleThreshold)) {
            setLineDownScaleThreshold(a.getDimensionPixelSize(R.styleable.UploadProgressView_vkim_lineDownScaleThreshold, 0));
        }
        if (a.hasValue(R.styleable.UploadProgressView_vkim_cancelIcon)) {
            setCancelIconDrawable(a.getDrawable(R.styleable.UploadProgressView_vkim_cancelIcon));
        }
        setCancelIconVisible(a.getBoolean(R.styleable.UploadProgressView_vkim_cancelIconVisible,
                getCancelIcon() != null));
    }

    /**
     * View redraws only for drawables it verifies, so this lets invalidateSelf on the cancel icon,
     * which has this view as its callback, reach the view.
     */
    @Override
    protected boolean verifyDrawable(@NonNull Drawable who) {
        return cancelIconDrawable == who || super.verifyDrawable(who);
    }

    public int getMaximumWidth() {
        return maximumWidth;
    }

    /**
     * Sets the maximum width for this view and requests a new layout.
     *
     * @param maximumWidth The maximum width for this view.
     */
    public void setMaximumWidth(int maximumWidth) {
        this.maximumWidth = maximumWidth;

        requestLayout();
        invalidate();
    }

    public int getMaximumHeight() {
        return maximumHeight;
    }

    /**
     * Sets the maximum height for this view and requests a new layout.
     *
     * @param maximumHeight The maximum height for this view.
     */
    public void setMaximumHeight(int maximumHeight) {
        this.maximumHeight = maximumHeight;

        requestLayout();
        invalidate();
    }

    public int getProgressMin() {
        return progressMin;
    }

    public void setProgressMin(int progressMin) {
        this.progressMin = progressMin;
        invalidate();
    }

    public int getProgressMax() {
        return progressMax;
    }

    public void setProgressMax(int progressMax) {
        this.progressMax = progressMax;
        invalidate();
    }

    public float getProgressValue() {
        return progressValue;
    }

    /**
     * Determines the current progress to be displayed.
     * If value is greater than {@link #getProgressMax()}, {@link #getProgressMax()} will be used as current
     * value.
     *
     * @param progressValue The progress value to be set.
     */
    public void setProgressValue(int progressValue) {
        this.progressValue = progressValue;
        invalidate();
    }

    public int getLayerColor() {
        return layerPaint.getColor();
    }

    /**
     * Sets the color of the filled circle drawn behind the progress arc.
     *
     * @param layerColor color for the background circle.
     */
    public void setLayerColor(int layerColor) {
        layerPaint.setColor(layerColor);
        invalidate();
    }

    public int getLineColor() {
        return linePaint.getColor();
    }

    public void setLineColor(int lineColor) {
        linePaint.setColor(lineColor);
        invalidate();
    }

    public float getLineWidth() {
        return lineWidth;
    }

    /**
     * This requests a new layout, so the new width reaches the paint and the arc inset at the next
     * measure and layout pass.
     */
    public void setLineWidth(int lineWidth) {
        this.lineWidth = lineWidth;
        requestLayout();
        invalidate();
    }

    public int getLineDownScaleThreshold() {
        return lineDownScaleThreshold;
    }

    /**
     * The threshold is only read in onMeasure, hence the layout request.
     */
    public void setLineDownScaleThreshold(int lineDownScaleThreshold) {
        this.lineDownScaleThreshold = lineDownScaleThreshold;
        requestLayout();
        invalidate();
    }

    public Drawable getCancelIcon() {
        return cancelIconDrawable;
    }

    /**
     * Resolves the id and then goes through setCancelIconDrawable, so the callback handoff and
     * layout request apply here too.
     */
    public void setCancelIconResource(int id) {
        setCancelIconDrawable(getContext().getResources().getDrawable(id));
    }

    /**
     * The old icon's callback is cleared first so it can no longer invalidate this view, then the
     * new icon is attached; passing null just removes the icon. A layout is requested because
     * onLayout computes the icon bounds.
     */
    public void setCancelIconDrawable(Drawable cancelIconDrawable) {
        if (this.cancelIconDrawable != null) {
            this.cancelIconDrawable.setCallback(null);
        }

        this.cancelIconDrawable = cancelIconDrawable;

        if (cancelIconDrawable != null) {
            cancelIconDrawable.setCallback(this);
        }

        requestLayout();
        invalidate();
    }

    public void setCancelIconVisible(boolean cancelIconVisible) {
        // Redraws only when the flag actually changes.
        if (this.cancelIconVisible != cancelIconVisible) {
            this.cancelIconVisible = cancelIconVisible;

            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // pl and pt are the total horizontal and vertical padding.
        int pl = getPaddingLeft() + getPaddingRight();
        int pt = getPaddingTop() + getPaddingBottom();

        int minWidth = getSuggestedMinimumWidth();
        int minHeight = getSuggestedMinimumHeight();
        int maxWidth = getMaximumWidth();
        int maxHeight = getMaximumHeight();

        // The content size on each axis comes from the spec, the limits and the padding; the
        // smaller of the two becomes the side of a square content area.
        int widthAvailableSize = MeasureSpecUtils.getAvailableSize(widthMeasureSpec, minWidth, maxWidth, pl);
        int heightAvailableSize = MeasureSpecUtils.getAvailableSize(heightMeasureSpec, minHeight, maxHeight, pt);
        int availableSize = Math.min(widthAvailableSize, heightAvailableSize);
        // below the threshold the line is thinned in proportion to the available size
        if (availableSize >= lineDownScaleThreshold) {
            currentLineWidth = lineWidth;
        } else {
            // Example: lineWidth 6, threshold 40 and availableSize 20 give 6 * 0.5 = 3; the cast
            // truncates, so lineWidth 7 would give 3.5 and become 3.
            currentLineWidth = (int) (lineWidth * ((float) availableSize / (float) lineDownScaleThreshold));
        }
        // The paint receives the stroke width here, so changing lineWidth shows only after a
        // measure pass.
        linePaint.setStrokeWidth(currentLineWidth);

        // The requested size is the padding plus the square side, and resolveSize reconciles it
        // with the spec and the limits.
        int measuredWidth = MeasureSpecUtils.resolveSize(widthMeasureSpec, minWidth, maxWidth, pl + availableSize);
        int measuredHeight = MeasureSpecUtils.resolveSize(heightMeasureSpec, minHeight, maxHeight, pt + availableSize);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();
        int paddingRight = getPaddingRight();
        int paddingBottom = getPaddingBottom();
        // Works from the measured size rather than left, top, right and bottom, so all coordinates
        // are local to the view.
        int availableWidth = measuredWidth - paddingRight - paddingLeft;
        int availableHeight = measuredHeight - paddingBottom - paddingTop;
        int centerX = paddingLeft + (availableWidth / 2);
        int centerY = paddingTop + (availableHeight / 2);
        int lineHalfWeight = currentLineWidth / 2;
        // Example: 48 by 40 content with a stroke of 4 gives a radius of 40 / 2 - 2 = 18; the
        // stroke's outer edge then lies at 20, on the edge of the smaller side.
        float arcRadius = Math.min(availableWidth, availableHeight) / 2f - lineHalfWeight;

        outerBounds.set(paddingLeft, paddingTop, paddingLeft + availableWidth, paddingTop + availableHeight);
        arcBounds.set(
                outerBounds.centerX() - arcRadius,
                outerBounds.centerY() - arcRadius,
                outerBounds.centerX() + arcRadius,
                outerBounds.centerY() + arcRadius
        );

        if (cancelIconDrawable != null) {
            // The icon is a square 0.66 times the ring diameter, centred on the content centre.
            // Example: radius 18 gives a size of 36, cancelIconSize 23, and bounds of centre plus
            // or minus 11, so 22 pixels after the halving truncates.
            float cancelIconHalf = 0.66f;

            int size = (int) Math.min(arcBounds.width(), arcBounds.height());
            int cancelIconSize = (int) (size * cancelIconHalf);

            cancelIconDrawable.setBounds(
                    centerX - (cancelIconSize / 2),
                    centerY - (cancelIconSize / 2),
                    centerX + (cancelIconSize / 2),
                    centerY + (cancelIconSize / 2)
            );
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The background circle spans the smaller side of the content box and is drawn first, so
        // it sits beneath the ring and the icon.
        canvas.drawCircle(
                outerBounds.centerX(),
                outerBounds.centerY(),
                Math.min(outerBounds.width(), outerBounds.height()) / 2,
                layerPaint
        );

        // The value is clamped to the range, so larger values draw a full ring. For example,
        // value 30 with min 0 and max 120 gives 90 degrees.
        float sweepAngle = (360f) * ((float) (Math.max(progressMin, Math.min(progressValue, progressMax)) - progressMin)
                / (float) (progressMax - progressMin));
        // useCenter is false, so only the stroke along the arc is painted, not a pie slice.
        canvas.drawArc(arcBounds, startAngle, sweepAngle, false, linePaint);

        // Drawn last so the icon sits on top of the ring.
        if (cancelIconDrawable != null && cancelIconVisible) {
            cancelIconDrawable.draw(canvas);
        }
    }
}
