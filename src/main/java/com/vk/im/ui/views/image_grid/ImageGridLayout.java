/*
 * Lays out adapter-supplied item views in a single column. One item fills the width at its own
 * reported ratio. With several items, an odd count puts the first item on a full-width 16:9 row,
 * and the rest go in rows of two half-width cells, with dividerSize gaps between rows and between
 * cells. relayoutItems runs whenever an adapter is set or notifies a change. It returns the
 * current holders to per-type pools, rebinds a holder for each index, re-adds their views in index
 * order and hands each one a style code. onMeasure sizes the children, and onLayout places them
 * using those measured sizes.
 */
package com.vk.im.ui.views.image_grid;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.vk.im.ui.ResourceIds;
import com.vk.im.ui.views.MeasureSpecUtils;

import java.util.ArrayList;

public class ImageGridLayout extends ViewGroup {

    /**
     * Null when no adapter is set; change it only through setAdapter so that attach stays paired.
     */
    private ImageGridAdapter adapter;
    /**
     * Holders waiting for reuse, keyed by view type; the pools persist between rebuilds.
     */
    private SparseArray<ArrayList<ImageGridViewHolder>> recycledViews;
    /**
     * Holders in adapter index order, matching the order of the child views.
     */
    private ArrayList<ImageGridViewHolder> items;
    /**
     * Scratch object shared by all onMeasure calls; it is reset before each measureItem call.
     */
    private ImageGridItemMaxSize maxSize;

    private int maximumWidth;
    private int maximumHeight;
    private int dividerSize;


    public ImageGridLayout(Context context) {
        super(context);
        init(context, null);
    }

    public ImageGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ImageGridLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(21)
    public ImageGridLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * The collections must exist before setAdapter(null) below, because relayoutItems reads them.
     */
    private void init(Context context, AttributeSet attrs) {
        recycledViews = new SparseArray<>();
        items = new ArrayList<>(10);
        maxSize = new ImageGridItemMaxSize();

        TypedArray ta;
        if (attrs == null) {
            // With no attributes, an empty attribute set is read, so each getter in
            // setupAttrsStyle returns its default.
            ta = context.obtainStyledAttributes(new int[0]);
        } else {
            ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ImageGridLayout, 0, 0);
        }
        setupAttrsStyle(ta);
        ta.recycle();
        setAdapter(null);
    }

    private void setupAttrsStyle(TypedArray ta) {
        // Unbounded (Integer.MAX_VALUE) unless maxWidth or maxHeight is set, and no divider by
        // default.
        setMaximumWidth(ta.getDimensionPixelSize(ResourceIds.Styleable.ImageGridLayout_android_maxWidth, Integer.MAX_VALUE));
        setMaximumHeight(ta.getDimensionPixelSize(ResourceIds.Styleable.ImageGridLayout_android_maxHeight, Integer.MAX_VALUE));
        setDividerSize(ta.getDimensionPixelSize(ResourceIds.Styleable.ImageGridLayout_vkim_divider_size, 0));
    }

    public int getMaximumWidth() {
        return maximumWidth;
    }

    public void setMaximumWidth(int maximumWidth) {
        this.maximumWidth = maximumWidth;
        requestLayout();
        invalidate();
    }

    public int getMaximumHeight() {
        return maximumHeight;
    }

    public void setMaximumHeight(int maximumHeight) {
        this.maximumHeight = maximumHeight;
        requestLayout();
        invalidate();
    }

    public int getDividerSize() {
        return dividerSize;
    }

    public void setDividerSize(int dividerSize) {
        // An equal value skips the relayout request.
        if (this.dividerSize != dividerSize) {
            this.dividerSize = dividerSize;
            requestLayout();
            invalidate();
        }
    }

    public ImageGridAdapter<? extends ImageGridViewHolder> getAdapter() {
        return adapter;
    }

    public void setAdapter(ImageGridAdapter<? extends ImageGridViewHolder> adapter) {
        // Detaches the old adapter so its notifyChanged no longer reaches this layout.
        if (this.adapter != null) {
            this.adapter.attach(null);
        }

        this.adapter = adapter;
        if (this.adapter != null) {
            this.adapter.attach(this);
        }

        relayoutItems();
    }

    final protected void notifyDataSetChanged() {
        relayoutItems();
    }

    public final ImageGridViewHolder getViewHolder(int index) {
        // Returns null for any index outside the current holders.
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        } else {
            return null;
        }
    }

    /**
     * Returns the index of the first item whose view type equals the given one, or -1.
     */
    public final int indexOfViewType(int type) {
        // Queries the adapter's current data rather than the built holders, so the result can
        // differ from the views until the next rebuild.
        if (adapter != null) {
            final int count = adapter.getCount();
            for (int index = 0; index < count; index++) {
                if (adapter.getItemViewType(index) == type) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Invalidates the current layout and query any views from the adapter it needs.
     */
    private void relayoutItems() {
        // Returns every current holder to the pool for the type stored in its position field,
        // which was set when the holder was created.
        final int lastCount = items.size();
        for (int i = 0; i < lastCount; i++) {
            ImageGridViewHolder item = items.get(i);
            final int oldType = item.getPosition();

            ArrayList<ImageGridViewHolder> holderList = recycledViews.get(oldType);
            if (holderList == null) {
                holderList = new ArrayList<>();
                recycledViews.put(oldType, holderList);
            }
            holderList.add(item);
        }
        items.clear();
        // Clears the children so that they can be re-added in index order.
        removeAllViews();


        if (adapter != null) {
            final int count = adapter.getCount();
            for (int index = 0; index < count; index++) {
                // Each item comes from the pool for its own view type.
                final int type = adapter.getItemViewType(index);
                ArrayList<ImageGridViewHolder> holderList = recycledViews.get(type);
                ImageGridViewHolder holder = null;
                if (holderList != null && !holderList.isEmpty()) {
                    // Takes the most recently pooled holder of this type; a reused holder keeps
                    // its stored type.
                    holder = holderList.remove(holderList.size() - 1);
                }
                if (holder == null) {
                    holder = adapter.createViewHolder(this, type);
                    // Records the type so that the next rebuild pools this holder correctly.
                    holder.setPosition(type);
                }
                // Every holder is rebound, whether it is new or reused.
                adapter.bindViewHolder(holder, index);

                items.add(holder);
                super.addView(holder.view);
            }
        }

        // Tell the adapter where each item sits in the grid
        final int lastItemIndex = items.size() - 1;
        final int itemCount = lastItemIndex + 1;
        if (itemCount == 1) {
            ImageGridViewHolder item = items.get(0);
            adapter.applyLayoutStyle(item, 0, 15);
        } else if (itemCount == 2) {
            adapter.applyLayoutStyle(items.get(0), 0, 5);
            adapter.applyLayoutStyle(items.get(1), 1, 10);
        } else if (itemCount >= 3) {
            if (itemCount % 2 == 0) {
                adapter.applyLayoutStyle(items.get(0), 0, 1);
                adapter.applyLayoutStyle(items.get(1), 1, 2);
            } else {
                adapter.applyLayoutStyle(items.get(0), 0, 3);
            }
            // middle items up to n-3
            int start = itemCount % 2 == 0 ? 2 : 1;
            // Runs only when there are items between the opening ones and the last two; with three
            // or four items it does not run.
            for (int k = start; k <= itemCount - 3; k++) {
                adapter.applyLayoutStyle(items.get(k), k, 0);
            }
            final int n_2 = itemCount - 2;
            final int n_1 = itemCount - 1;
            adapter.applyLayoutStyle(items.get(n_2), n_2, 4);
            adapter.applyLayoutStyle(items.get(n_1), n_1, 8);
        }

        // Measures and redraws the new children.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int padding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
        final int minWidth = getSuggestedMinimumWidth();
        final int minHeight = getSuggestedMinimumHeight();

        final int maxWidth = getMaximumWidth();
        final int maxHeight = getMaximumHeight();
        final int count = getChildCount();


        // With nothing to show, only padding and the min and max limits shape the size.
        if (adapter == null || count == 0) {
            int w = MeasureSpecUtils.resolveSize(widthMeasureSpec, minWidth, maxWidth, padding);
            int h = MeasureSpecUtils.resolveSize(heightMeasureSpec, minHeight, maxHeight, vPadding);
            setMeasuredDimension(w, h);
            return;
        }

        final int availableWidth = MeasureSpecUtils.getAvailableSize(widthMeasureSpec, minWidth, maxWidth, padding);
        final int availableHeight = MeasureSpecUtils.getAvailableSize(heightMeasureSpec, minHeight, maxHeight, vPadding);

        int usedWidth;
        int usedHeight;

        if (count == 1) {
            View item = getChildAt(0);
            final float defaultRatio = 1;
            // Without the reset, a size left over from an earlier measurement could leak into this
            // ratio.
            maxSize.reset();
            adapter.measureItem(0, maxSize);
            // For example, a hint of 800 by 400 gives a ratio of 2, so an available width of 600
            // yields a height of 300. A zero in either field gives a square.
            final float ratio = (maxSize.maxWidth != 0 && maxSize.maxHeight != 0 ? (float) maxSize.maxWidth / maxSize.maxHeight : defaultRatio);
            item.measure(
                    MeasureSpec.makeMeasureSpec(availableWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec((int) (availableWidth / ratio), MeasureSpec.EXACTLY)
            );
            usedWidth = item.getMeasuredWidth();
            usedHeight = item.getMeasuredHeight();
        } else {
            // For example, with an available width of 600 and a divider of 10, a full row is 337
            // high (600 / 1.777 truncated). A half cell is (600 - 10) / 2 = 295 wide and 295 / 1.2
            // truncated to 245 high.
            final float avgRatio = 16f / 9f;
            final float itemRatio = avgRatio;
            final int w = availableWidth;
            final int h = (int) (w / itemRatio);

            final int spanFirstW = availableWidth;
            final int spanFirstH = h;
            final int spansFirstSpecW = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
            final int spansFirstSpecH = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

            final int spansSecondW = (availableWidth - dividerSize) / 2;
            final int spansSecondH = (int) (spansSecondW / 1.2f);
            final int spansSecondSpecW = MeasureSpec.makeMeasureSpec(spansSecondW, MeasureSpec.EXACTLY);
            final int spansSecondSpecH = MeasureSpec.makeMeasureSpec(spansSecondH, MeasureSpec.EXACTLY);

            View item;
            int iterated = 0;
            int first = 0;
            // number of rows holding two items
            int second = count / 2;

            // Only an odd count gives the first item a full-width row.
            if (count % 2 == 1) {
                item = getChildAt(0);
                item.measure(spansFirstSpecW, spansFirstSpecH);
                iterated += 1;
                first += 1;
            }

            for (int i = iterated; i < count; i++) {
                item = getChildAt(i);
                item.measure(spansSecondSpecW, spansSecondSpecH);
            }

            usedWidth = spanFirstW;
            // With the numbers above, five items give 337 + 2 * 245 + 10 * 2 = 847, and four items
            // give 2 * 245 + 10 = 500.
            usedHeight = spanFirstH * first + spansSecondH * second + dividerSize * (first + second - 1);
        }

        int w = MeasureSpecUtils.resolveSize(widthMeasureSpec, minWidth, maxWidth, usedWidth + padding);
        int h = MeasureSpecUtils.resolveSize(heightMeasureSpec, minHeight, maxHeight, usedHeight + vPadding);
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int pL = getPaddingLeft();
        final int pT = getPaddingTop();
        // pR is the right content edge, used to right-align the second cell of each row.
        final int pR = getMeasuredWidth() - getPaddingRight();
        final int pB = getMeasuredHeight() - getPaddingBottom();
        int y = pT;

        final int count = getChildCount();
        if (adapter == null || count == 0) {
            return;
        }

        if (count % 2 == 1) {
            View child = getChildAt(0);
            child.layout(pL, y, pL + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            // Rows below start one divider below the full-width item.
            y = child.getBottom() + dividerSize;
        }

        View l1;
        View l2;
        for (int i = (count % 2 == 1) ? 1 : 0; i < count; i += 2) {
            l1 = getChildAt(i);
            l1.layout(pL, y, pL + l1.getMeasuredWidth(), y + l1.getMeasuredHeight());
            if (i + 1 < count) {
                l2 = getChildAt(i + 1);
                // Right-aligning the second cell leaves the divider gap between the two halves.
                int l2_right = pR - l2.getMeasuredWidth();
                l2.layout(l2_right, y, l2_right + l2.getMeasuredWidth(), y + l2.getMeasuredHeight());
            }
            // The next row is placed from the left cell's bottom; both cells in a row were
            // measured to the same height.
            y = l1.getBottom() + dividerSize;
        }
    }

}
