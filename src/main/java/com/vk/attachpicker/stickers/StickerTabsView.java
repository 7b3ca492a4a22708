/*
 * Horizontal strip of tappable tabs for sticker packs and icon shortcuts, with a filled circle
 * drawn behind the selected tab. addIconTab and addStickerTab each append a FrameLayout cell to
 * one horizontal LinearLayout and bind its click to the cell's index at creation time. A click
 * runs selectTab and then notifies the delegate. selectTab updates selectedIndex, the cells'
 * selected state and icon tints, scrolls the cell into view and invalidates, so onDraw moves the
 * circle. Tab indexes continue from tabCount, so tabs added without clearTabs are numbered after
 * the existing ones.
 */
package com.vk.attachpicker.stickers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.vk.attachpicker.UiThread2;
import com.vk.core.util.Screen;
import com.vk.dto.stickers.StickerStockItem;
import com.vk.imageloader.view.VKImageView;
import com.vk.stickers.StickerGridConfig;

import sova.x.R;
import sova.app.utils.Platform;

public final class StickerTabsView extends HorizontalScrollView {

    public interface OnTabClickListener {
        void onTabClick(int position);
    }

    /**
     * Receives the clicked index after selectTab has run; both click handlers call it directly, so
     * set it before any tab can be clicked.
     */
    private OnTabClickListener delegate;
    private LinearLayout tabContainer;
    /**
     * Index of the selected tab. onDraw centers the circle on this child, and addStickerTab marks
     * a new cell selected when its index equals it.
     */
    private int selectedIndex = 0;
    /**
     * Number of tabs added since the last clearTabs; it is both the next tab's index and the upper
     * bound checked in selectTab.
     */
    private int tabCount;

    private int indicatorColor = 0xffe6e8eb;
    /**
     * The default underline color has a zero alpha channel, so the underline strip in onDraw shows
     * nothing until setUnderlineColor or setUnderlineColorResource is called.
     */
    private int underlineColor = 0x00000000;

    private int indicatorRadius = Screen.dp(20);
    /**
     * Margin, in pixels, that scrollToTab keeps between the target tab and the viewport edges.
     */
    private int tabSpacing = Screen.dp(52);
    private int underlineHeight = Screen.dp(2);
    private Paint indicatorPaint;
    /**
     * Last target passed to smoothScrollTo, so a repeated request for the same position is
     * skipped.
     */
    private int lastScrollX = 0;

    public StickerTabsView(Context context) {
        super(context);
        // Fill viewport stretches the container to at least the strip's width when there are few
        // tabs; will-not-draw is cleared because a ViewGroup otherwise skips onDraw, where the
        // circle and underline are painted.
        setFillViewport(true);
        setWillNotDraw(false);
        setHorizontalScrollBarEnabled(false);
        tabContainer = new LinearLayout(context);
        tabContainer.setOrientation(LinearLayout.HORIZONTAL);
        tabContainer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addView(tabContainer);
        indicatorPaint = new Paint();
        indicatorPaint.setAntiAlias(true);
        indicatorPaint.setStyle(Paint.Style.FILL);
    }

    public final void setDelegate(OnTabClickListener onTabClickListener) {
        this.delegate = onTabClickListener;
    }

    public final void clearTabs() {
        tabContainer.removeAllViews();
        tabCount = 0;
        selectedIndex = 0;
    }

    /**
     * Does nothing for an index outside 0 to tabCount-1 or equal to the current selection, so
     * reselecting the active tab neither rescrolls nor redraws. selectedIndex is updated before
     * the child-count check, so a selection made before its cell exists still applies in onDraw
     * once the cell is added.
     */
    public final void selectTab(int i) {
        if (i >= 0) {
            int i2 = this.tabCount;
            if (i < i2 && this.selectedIndex != i) {
                this.selectedIndex = i;
                if (i < this.tabContainer.getChildCount()) {
                    for (int i3 = 0; i3 < this.tabContainer.getChildCount(); i3++) {
                        ((FrameLayout) this.tabContainer.getChildAt(i3)).setSelected(i3 == i);

                        // Only cells whose first child is exactly ImageView (the icon tabs) are
                        // tinted; sticker cells, whose child is a VKImageView, fail the exact
                        // class comparison and keep their own colors. The selected cell gets one
                        // color and all others another.
                        View childAt = ((FrameLayout) tabContainer.getChildAt(i3)).getChildAt(0);
                        if (childAt.getClass() == ImageView.class) {
                            ((ImageView) childAt).setColorFilter(i3 == i ? 0xff518bcc : 0xff909499);
                        }
                    }
                    if (i == 0 && i > 1) {
                        scrollToTab(i - 1);
                    } else {
                        scrollToTab(i);
                    }
                    // Redraw so onDraw moves the circle to the new selectedIndex.
                    invalidate();
                }
            }
        }
    }

    /**
     * Appends a cell showing drawable resource i, tinted with the dark icon color until selectTab
     * retints it. The index is captured before tabCount is incremented, so the first tab added
     * after clearTabs gets index 0.
     */
    public final void addIconTab(int i) {
        final int i2 = this.tabCount;
        this.tabCount = i2 + 1;
        FrameLayout frameLayout = new FrameLayout(getContext());
        if (Platform.supportsRipple()) {
            frameLayout.setForeground(ContextCompat.getDrawable(getContext(), R.drawable.picker_white_ripple_bounded));
        }
        frameLayout.setFocusable(true);
        frameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View view) {
                selectTab(i2);
                delegate.onTabClick(i2);
            }
        });
        ImageView imageView = new ImageView(getContext());
        imageView.setColorFilter(UiThread2.getColor(R.color.picker_dark_icon));
        imageView.setImageResource(i);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(Screen.dp(48), Screen.dp(48), Gravity.CENTER));
        tabContainer.addView(frameLayout);
    }

    /**
     * Appends a cell that loads the pack's icon at StickerGridConfig.iconSize. Unlike addIconTab,
     * it sets the cell's selected state at once, so a pack added at the current selectedIndex
     * appears selected without a call to selectTab.
     */
    public final void addStickerTab(StickerStockItem stickerStockItem) {
        int i = this.tabCount;
        this.tabCount = i + 1;
        FrameLayout frameLayout = new FrameLayout(getContext());
        if (Platform.supportsRipple()) {
            frameLayout.setForeground(ContextCompat.getDrawable(getContext(), R.drawable.picker_white_ripple_bounded));
        }
        frameLayout.setFocusable(true);
        final int i2 = i;
        frameLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTab(i2);
                delegate.onTabClick(i2);
            }
        });
        tabContainer.addView(frameLayout);
        frameLayout.setSelected(i == selectedIndex);

        VKImageView imageView = new VKImageView(getContext());
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_INSIDE);
        imageView.load(stickerStockItem.getIconUrl(StickerGridConfig.iconSize));
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(Screen.dp(48), Screen.dp(48), Gravity.CENTER));
    }

    /**
     * Scrolls only when the target tab is left of the viewport or too close to its right edge.
     * Example with tabSpacing 150 px, width 1000 and scrollX 0: a tab with left 1200 is adjusted
     * to 1050. Since 1050 + 150 exceeds 0 + 1000 - 300, the target becomes 1050 - 1000 + 450 =
     * 500.
     */
    private void scrollToTab(int i) {
        if (this.tabCount != 0 && this.tabContainer.getChildAt(i) != null) {
            int left = this.tabContainer.getChildAt(i).getLeft();
            // The first tab is aligned flush to the start; any other leaves one tabSpacing of room
            // before it.
            if (i > 0) {
                left -= this.tabSpacing;
            }
            int scrollX = getScrollX();
            if (left != this.lastScrollX) {
                // Target lies left of the viewport, so scroll back to it; for example, scrollX 500
                // and an adjusted left of 250 scrolls to 250.
                if (left < scrollX) {
                    this.lastScrollX = left;
                    smoothScrollTo(this.lastScrollX, 0);
                } else {
                    if (this.tabSpacing + left > (scrollX + getWidth()) - (this.tabSpacing * 2)) {
                        this.lastScrollX = (left - getWidth()) + (this.tabSpacing * 3);
                        smoothScrollTo(this.lastScrollX, 0);
                    }
                }
            }
        }
    }

    @Override
    protected final void onScrollChanged(int i, int i2, int i3, int i4) {
        super.onScrollChanged(i, i2, i3, i4);
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        float f;
        float f2;
        super.onDraw(canvas);
        // Nothing is drawn when there are no tabs or in the layout editor.
        if (!isInEditMode() && this.tabCount != 0) {
            int height = getHeight();
            this.indicatorPaint.setColor(this.underlineColor);
            // The underline spans the whole container width along the bottom underlineHeight
            // pixels.
            canvas.drawRect(0.0f, (float) (height - this.underlineHeight), (float) this.tabContainer.getWidth(), (float) height, this.indicatorPaint);
            // If the selected child is missing, the circle falls back to x = 0.
            View childAt = this.tabContainer.getChildAt(this.selectedIndex);
            if (childAt != null) {
                f2 = (float) childAt.getLeft();
                f = (float) childAt.getRight();
            } else {
                f2 = 0.0f;
                f = 0.0f;
            }
            this.indicatorPaint.setColor(this.indicatorColor);
            // The circle is centered horizontally on the selected cell and vertically at half the
            // measured height less the top padding. onDraw runs before the child views are drawn,
            // so the circle sits behind the icons.
            canvas.drawCircle(f2 + ((f - f2) / 2.0f), ((float) (getMeasuredHeight() / 2)) - ((float) getPaddingTop()), (float) this.indicatorRadius, this.indicatorPaint);
        }
    }

    public final int getCurrentPosition() {
        return this.selectedIndex;
    }

    public final void setIndicatorColor(int i) {
        this.indicatorColor = i;
        invalidate();
    }

    public final void setUnderlineColor(int i) {
        this.underlineColor = i;
        invalidate();
    }

    public final void setUnderlineColorResource(int i) {
        this.underlineColor = getResources().getColor(i);
        invalidate();
    }

    public final void setUnderlineHeight(int i) {
        this.underlineHeight = i;
        invalidate();
    }
}
