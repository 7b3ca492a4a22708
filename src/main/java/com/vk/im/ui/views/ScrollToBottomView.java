/*
 * Scroll-to-bottom button built in code from an icon and a numeric counter badge, with no inflated
 * layout. Every constructor builds the two children through setupViews, and setCounter updates the
 * badge text and visibility. onMeasure and onLayout then place the badge so its horizontal center
 * sits counterOffset pixels from the icon's left edge, with both children aligned to the top
 * padding.
 */
package com.vk.im.ui.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.vk.im.ui.ResourceIds;

/**
 * View to scroll to bottom of the message list, with a counter badge.
 */
public class ScrollToBottomView extends ViewGroup {
    private ImageView icon;
    private TextView counter;
    /**
     * Horizontal distance in pixels from the icon's left edge to the badge's center: 36dp, which
     * is 72px on a 2x screen.
     */
    private int counterOffset;

    public ScrollToBottomView(@NonNull Context context) {
        super(context);
        setupViews();
    }

    public ScrollToBottomView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public ScrollToBottomView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ScrollToBottomView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setupViews();
    }

    private void setupViews() {
        Context context = getContext();

        icon = new ImageView(context);
        // Children get margin layout params because measureChildWithMargins casts their params to
        // that type.
        icon.setLayoutParams(createLayoutParams(dpToPx(48), dpToPx(48), 0, dpToPx(2), 0, 0));
        icon.setImageResource(ResourceIds.DrawableRes2.vkim_scroll_to_bottom_highlight);
        icon.setBackgroundResource(ResourceIds.DrawableRes2.vkim_ic_scroll_to_bottom_48dp);

        counter = new TextView(context);
        counter.setLayoutParams(createLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0, 0, 0, 0));
        counter.setPadding(dpToPx(6), dpToPx(2), dpToPx(6), dpToPx(2));
        counter.setBackgroundResource(ResourceIds.DrawableRes2.vkim_msg_list_scroll_to_bottom_bg);
        counter.setIncludeFontPadding(false);
        counter.setTextSize(12);
        counter.setTextColor(0xffffffff);
        counter.setTypeface(Typeface.create(context.getString(ResourceIds.StringRes2.fontRobotoMedium), Typeface.NORMAL));
        counter.setLines(1);
        counterOffset = dpToPx(36);

        // Add order sets drawing order, so the counter, added last, draws over the icon.
        addView(icon);
        addView(counter);
    }

    public void setCounter(int value) {
        // Zero and negative values hide the badge.
        if (value <= 0) {
            counter.setVisibility(View.GONE);
        } else {
            final String valueStr;
            // Large counts are truncated, not rounded: 1999 shows 1K and 2500000 shows 2M.
            if (value >= 1000000)
                valueStr = (value / 1000000) + "M";
            else if (value >= 1000)
                valueStr = (value / 1000) + "K";
            else
                valueStr = Integer.toString(value);
            counter.setText(valueStr);
            counter.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentHPadding = getPaddingLeft() + getPaddingRight();
        int parentVPadding = getPaddingTop() + getPaddingBottom();

        measureChildWithMargins(icon, widthMeasureSpec, 0, heightMeasureSpec, 0);
        measureChildWithMargins(counter, widthMeasureSpec, 0, heightMeasureSpec, 0);

        // The width must fit the icon and also the badge's right half past its center. At 2x
        // density, an icon of 96px, an offset of 72px and a 60px badge give max(96, 72 + 30) = 102
        // plus padding; the height is the taller child's.
        setMeasuredDimension(
                parentHPadding + Math.max(icon.getMeasuredWidth(), counterOffset + counter.getMeasuredWidth() / 2),
                parentVPadding + Math.max(icon.getMeasuredHeight(), counter.getMeasuredHeight())
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getMeasuredWidth();

        final int parentLeft = getPaddingLeft();
        final int parentTop = getPaddingTop();
        final int parentRight = width - getPaddingRight();

        final int iconLeft = parentLeft;
        final int iconRight = iconLeft + icon.getMeasuredWidth();
        final int iconTop = parentTop;
        final int iconBottom = iconTop + icon.getMeasuredHeight();
        icon.layout(iconLeft, iconTop, iconRight, iconBottom);

        // Centers the badge on counterOffset, so its left half overlaps the icon. With a 72px
        // offset and a 60px width, the badge spans 42 to 102 from the icon's left.
        final int counterLeft = iconLeft + counterOffset - counter.getMeasuredWidth() / 2;
        final int counterRight = counterLeft + counter.getMeasuredWidth();
        final int counterTop = parentTop;
        final int counterBottom = counterTop + counter.getMeasuredHeight();
        counter.layout(counterLeft, counterTop, counterRight, counterBottom);
    }

    private int dpToPx(float dp) {
        // Converts against the 160 dpi baseline and truncates, so at 480 dpi 48dp becomes 144px.
        return (int) (dp * (getResources().getDisplayMetrics().densityDpi / 160f));
    }

    private static ViewGroup.MarginLayoutParams createLayoutParams(int width, int height, int leftMargin, int topMargin, int rightMargin, int bottomMargin) {
        MarginLayoutParams lp = new MarginLayoutParams(width, height);
        lp.setMargins(0, topMargin, 0, 0);
        return lp;
    }
}
