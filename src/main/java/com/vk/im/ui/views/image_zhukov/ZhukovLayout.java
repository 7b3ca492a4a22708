/*
 * Lays out a message's media items as one block of child views built from a ZhukovAdapter. rebind
 * returns every current holder to the pool, then takes or creates one holder per adapter item,
 * binds it and adds its view. The adapter calls rebind through notifyDataChanged once setAdapter
 * has attached it. onMeasure sizes the block: one item follows its picture's height-to-width ratio
 * within limits, and two or more items become square cells in a grid. onLayout places the children
 * using the sizes onMeasure gave them.
 */
package com.vk.im.ui.views.image_zhukov;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * A message's photos and videos as one block: a single item keeps its proportions (within limits),
 * several items fill rows of two or three equal square cells. Cells come from the adapter and go
 * back to the shared pool when the block is rebound.
 */
public final class ZhukovLayout extends ViewGroup {
    /**
     * Bounds on height/width for a single item. A 1000×300 picture (ratio 0.3) is shown at 0.5, so
     * a 600 px wide block is 300 px tall.
     */
    private static final float MIN_RATIO = 0.5f;
    private static final float MAX_RATIO = 4f / 3f;

    private final ArrayList<ZhukovViewHolder> holders = new ArrayList<>();
    /**
     * Space between grid cells, 2 dp in pixels, both between columns and between rows.
     */
    private final int gap;
    /**
     * Holds holders by view type until a later rebind reuses them. Passing one ZhukovPool to
     * several layouts through setPools lets them reuse each other's cells.
     */
    private ZhukovPool pools = new ZhukovPool();
    private ZhukovAdapter adapter;

    public ZhukovLayout(Context context) {
        this(context, null);
    }

    public ZhukovLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        gap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics());
    }

    public void setPools(ZhukovPool pools) {
        this.pools = pools;
    }

    /**
     * Expects a non-null adapter. It attaches the adapter so that notifyDataChanged reaches this
     * layout, then builds the cells right away.
     */
    public void setAdapter(ZhukovAdapter adapter) {
        this.adapter = adapter;
        adapter.attach(this);
        rebind();
    }

    /**
     * Holder for the item at the given adapter position, or null outside the current range;
     * holders stay in adapter order.
     */
    public ZhukovViewHolder getHolderAt(int index) {
        return index >= 0 && index < holders.size() ? holders.get(index) : null;
    }

    @SuppressWarnings("unchecked")
    void rebind() {
        // Current holders go back to the pool before new ones are taken, so this same rebind can
        // reuse them. The pool keeps at most ten per type and silently drops the rest.
        for (ZhukovViewHolder holder : holders) {
            pools.put(holder);
        }
        holders.clear();
        removeAllViews();
        if (adapter == null) {
            return;
        }
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            int type = adapter.getItemViewType(i);
            // A pooled holder of the matching type is reused; only when none is left does the
            // adapter create a new one.
            ZhukovViewHolder holder = pools.get(type);
            if (holder == null) {
                holder = adapter.createViewHolder(this, type);
            }
            adapter.bindViewHolder(holder, i);
            holders.add(holder);
            addView(holder.itemView);
        }
        requestLayout();
    }

    /**
     * Column count for a grid: 2 and 4 items give 2 columns (1×2, 2×2), any other count gives 3.
     * For example, 5 items make two rows of 3 with one empty cell.
     */
    private int columns(int count) {
        return count == 2 || count == 4 ? 2 : 3;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The block always takes the full offered width, whatever the spec mode, and derives its
        // height from it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int height = 0;
        if (count == 1) {
            int w = adapter.getItemWidth(0);
            int h = adapter.getItemHeight(0);
            // Falls back to 0.75 when either picture dimension is unknown (0 or less), then clamps
            // to the ratio bounds.
            float ratio = w > 0 && h > 0 ? (float) h / w : 0.75f;
            ratio = Math.max(MIN_RATIO, Math.min(MAX_RATIO, ratio));
            height = (int) (width * ratio);
            getChildAt(0).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        } else if (count > 1) {
            int cols = columns(count);
            // Cell side after subtracting the gaps between columns. For example, width 600, gap 4
            // and 3 columns give (600 − 8) / 3 = 197, and 5 items take 2 rows, so the height is
            // 2·197 + 4 = 398.
            int cell = (width - gap * (cols - 1)) / cols;
            int rows = (count + cols - 1) / cols;
            height = rows * cell + (rows - 1) * gap;
            int spec = MeasureSpec.makeMeasureSpec(cell, MeasureSpec.EXACTLY);
            for (int i = 0; i < count; i++) {
                getChildAt(i).measure(spec, spec);
            }
        }
        // With no children the height stays 0.
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count == 1) {
            View child = getChildAt(0);
            // A single child fills the block from its top-left corner at the size onMeasure gave
            // it.
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
            return;
        }
        int cols = columns(count);
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Every grid child was measured as the same square, so its width gives the cell side.
            // Item i goes in column i % cols and row i / cols; for example, item 4 with 3 columns
            // and cell 197, gap 4 lands at (201, 201).
            int cell = child.getMeasuredWidth();
            int left = (i % cols) * (cell + gap);
            int top = (i / cols) * (cell + gap);
            child.layout(left, top, left + cell, top + cell);
        }
    }
}
