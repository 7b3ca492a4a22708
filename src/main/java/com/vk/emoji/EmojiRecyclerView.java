/*
 * A RecyclerView for the emoji keyboard grid that derives its column count from its measured
 * width. On each measure, when a GridLayoutManager is attached, the width is divided by the
 * item-width dimension, giving at least one column. When the count changes, the listener is told
 * first, and then the manager receives the new count. The span size lookup is then installed, so
 * positions that the FullSpanChecker reports as full take a whole row and all others take one
 * column.
 */
package com.vk.emoji;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

final class EmojiRecyclerView extends RecyclerView {
    /**
     * Must be set before a GridLayoutManager lays out, because the lookup calls it without a null
     * check.
     */
    private FullSpanChecker fullSpanChecker;
    private SpanCountListener spanCountListener;
    private int spanCount;
    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public final int getSpanSize(int i) {
            return fullSpanChecker.isFullSpan(i) ? spanCount : 1;
        }
    };

    public EmojiRecyclerView(Context context) {
        super(context);
        spanCount = 1;
    }

    public EmojiRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        spanCount = 1;
    }

    public EmojiRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        spanCount = 1;
    }

    @Override
    protected final void onMeasure(int widthSpec, int heightSpec) {
        int i;
        super.onMeasure(widthSpec, heightSpec);
        // A non-positive item width, or no layout manager, skips the column calculation entirely.
        int width = (int) getResources().getDimension(EmojiResIds.dimens.emoji_keyboard_item_width);
        if (width > 0 && getLayoutManager() != null) {
            if (getLayoutManager() instanceof GridLayoutManager) {
                // For example, a 1000px width with 120px items gives 8 columns, and a width
                // narrower than one item still gives 1.
                i = Math.max(1, getMeasuredWidth() / width);
                if (i != spanCount) {
                    spanCount = i;
                    if (spanCountListener != null) {
                        spanCountListener.onSpanCountChanged();
                    }
                    ((GridLayoutManager) getLayoutManager()).setSpanCount(spanCount);
                }
                ((GridLayoutManager) getLayoutManager()).setSpanSizeLookup(spanSizeLookup);
            }
        }
    }

    public final void setFullSpanChecker(FullSpanChecker fullSpanChecker) {
        this.fullSpanChecker = fullSpanChecker;
    }

    public final void setSpanCountListener(SpanCountListener spanCountListener) {
        this.spanCountListener = spanCountListener;
    }

    /**
     * 1 until a measure with a GridLayoutManager computes a value.
     */
    public final int getSpanCount() {
        return spanCount;
    }

    public interface FullSpanChecker {
        boolean isFullSpan(int i);
    }

    public interface SpanCountListener {
        void onSpanCountChanged();
    }
}
