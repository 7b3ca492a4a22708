/*
 * Reserves space below RecyclerView items and paints a divider drawable into it, with optional
 * filler drawables above the first item and below the last. getItemOffsets and onDrawOver apply
 * the same rule. Position 0 gets topSpacing above it, and the last adapter item gets bottomSpacing
 * instead of a divider. Every other item gets dividerHeight below it when there is no filter or
 * the filter accepts its position. Drawing happens over the laid-out children, so the divider
 * lands in the gap that getItemOffsets reserved.
 */
package me.brasavel.appkit.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vk.core.util.Screen;

import me.brasavel.appkit.utils.Dimens;

import sova.x.Density;
import sova.x.R;
import sova.x.ViewUtils;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private int dividerHeight, leftInset = 0, rightInset = 0, topInset = 0, bottomInset = 0, topSpacing, bottomSpacing;
    private boolean useDecoratedBounds;
    private Drawable drawable, topDrawable, bottomDrawable;
    private DividerFilter itemFilter;

    public static DividerItemDecoration create(Activity parentActivity) {
        // The tablet layout needs both Screen.isTablet and a width of at least 800dp; it then has
        // no top strip and no top spacing, while other screens get a white 8dp strip above the
        // first item.
        boolean isTablet = parentActivity != null && Screen.isTablet(parentActivity) && parentActivity.getResources().getConfiguration().screenWidthDp >= 800;
        return new DividerItemDecoration(
                new ColorDrawable(0x1E000000),
                Density.dp(0.5f),
                isTablet ? null : new ColorDrawable(0xFFFFFFFF),
                isTablet ? 0 : Dimens.dp(8.0f),
                null,
                0);
    }

    public DividerItemDecoration(Context context, @DrawableRes int theRes) {
        drawable = ViewUtils.getDrawable(context, theRes);
        dividerHeight = drawable.getIntrinsicHeight();
    }

    public DividerItemDecoration(Drawable item, int i) {
        drawable = item;
        this.dividerHeight = i;
    }

    public DividerItemDecoration(Drawable item, int i, Drawable top, int topSpacing, Drawable bottom, int bottomSpacing) {
        this(item, i);
        topDrawable = top;
        this.topSpacing = topSpacing;
        bottomDrawable = bottom;
        this.bottomSpacing = bottomSpacing;
    }

    /** Decides for each item position whether a divider is placed below it. */
    public static interface DividerFilter {
        boolean shouldShowDivider(int position);
    }

    public void setTopSpacing(int topSpacing) {
        this.topSpacing = topSpacing;
    }

    /**
     * Returns this so it can be chained after a constructor; the filter is consulted only for
     * positions other than the last.
     */
    public DividerItemDecoration setItemFilter(DividerFilter f) {
        itemFilter = f;
        return this;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // The Rect may hold values from an earlier call, and the += steps below would otherwise
        // add to them.
        outRect.set(0, 0, 0, 0);

        int position = parent.getChildAdapterPosition(view);
        if (position == 0) {
            outRect.top+=topSpacing;
        }
        // For example, with 5 items, position 4 gets only bottomSpacing (when positive) and never
        // a divider, whatever the filter says.
        if (position == parent.getAdapter().getItemCount() - 1) {
            if(bottomSpacing > 0)
                outRect.bottom+=bottomSpacing;
            return;
        } else if (itemFilter == null
                || (position < parent.getAdapter().getItemCount() && itemFilter.shouldShowDivider(position)))
            outRect.bottom += dividerHeight;
    }

    /**
     * Affects only where the divider is drawn, not the space reserved for it.
     */
    public void enableDecoratedBounds(boolean b) {
        useDecoratedBounds = b;
    }

    /**
     * Both branches give the y where the divider ends. Decorated bounds also count offsets from
     * other decorations; otherwise the divider sits right under the view.
     */
    private int getItemBottom(View view, RecyclerView parent) {
        if (useDecoratedBounds) {
            return parent.getLayoutManager().getDecoratedBottom(view);
        } else {
            return view.getBottom() + dividerHeight;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.LayoutManager manager = parent.getLayoutManager();
        for (int i = 0; i < manager.getChildCount(); i++) {
            View child = manager.getChildAt(i);
            int pos = manager.getPosition(child);
            if(pos == 0 && topDrawable != null) {
                // Fills the topSpacing band above the first child; with topSpacing 8 and a child
                // top of 8, the band runs from 0 to 8.
                topDrawable.setBounds(child.getLeft(), child.getTop() - topSpacing, child.getRight(), child.getTop());
                topDrawable.draw(c);
            }
            // Mirrors getItemOffsets, so a divider is drawn only where space for it was reserved.
            if(pos == parent.getAdapter().getItemCount() - 1) {
                if(bottomDrawable != null) {
                    bottomDrawable.setBounds(child.getLeft(), child.getBottom(), child.getRight(), child.getBottom() + bottomSpacing);
                    bottomDrawable.draw(c);
                }
                continue;
            }else if(!(itemFilter == null
                    || (pos < parent.getAdapter().getItemCount() && itemFilter.shouldShowDivider(pos))))
                continue;
            // The divider spans the child's width and is dividerHeight tall, ending at the item
            // bottom.
            drawable.setBounds(child.getLeft(), getItemBottom(child, parent) - dividerHeight,
                    child.getRight(), getItemBottom(child, parent));
            drawable.draw(c);
        }
    }
}
