/*
 * Lays out a horizontal row of navigation item views built from a MenuBuilder, one per menu entry,
 * and keeps the checked state of the views and of the menu in step. The host calls initialize and
 * setPresenter, then rebuildItems to create the views, reusing pooled ones, and wire them to one
 * shared click listener; refreshItems rebinds them when the menu changes without changing size. A
 * click first offers the item to the menu's performItemAction and, only when that is unhandled,
 * moves the selection with a transition. onMeasure splits the available width among the items, and
 * onLayout places them edge to edge, mirrored for right-to-left layouts.
 */
package sova.x.ui.bottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.util.Pools;
import android.support.v4.view.ViewCompat;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuItemImpl;
import android.support.v7.view.menu.MenuView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.vk.extensions.ViewKt;

import sova.x.R;
import sova.x.ViewUtils;

public final class BottomNavigationMenuView extends ViewGroup implements MenuView {
    /**
     * Recycles item views across rebuilds: released views are kept up to five, and getNewItem
     * constructs a new view whenever acquire finds the pool empty.
     */
    private final Pools.Pool<BottomNavigationItemView> itemPool = new Pools.SynchronizedPool<>(5);
    private BottomNavigationItemView[] items;
    /**
     * Per-child widths computed in onMeasure and read later in the same pass, indexed by child
     * position; sized for five items.
     */
    private int[] itemWidths;
    private int itemBackgroundRes;
    private final int itemMaxWidth;
    private final int itemMinWidth;
    private final int activeItemMaxWidth;
    private final int activeItemMinWidth;
    private final int itemHeight;
    private ColorStateList iconTintList;
    private ColorStateList itemTextColor;
    private MenuBuilder menu;
    private BottomNavigationPresenter presenter;
    /**
     * Set in rebuildItems to true when the menu has more than three items; together with iconsMode
     * it selects the uneven width split in onMeasure, and it is pushed to every item view.
     */
    private boolean shiftingMode = true;
    private boolean iconsMode = true;
    private final TransitionStrategy transitionHelper;
    /**
     * Index of the checked entry, used for both the items array and the menu; clamped to the last
     * index on each rebuild.
     */
    private int selectedPosition = 0;

    @Override
    public final void initialize(MenuBuilder menu) {
        // Must be set before rebuildItems, refreshItems or any item click, since all of them read
        // the menu directly.
        this.menu = menu;
    }

    private BottomNavigationMenuView(Context context, AttributeSet attrs) {
        super(context, null);
        Resources res = this.getResources();
        this.itemMaxWidth = res.getDimensionPixelSize(R.dimen.bottom_navigation_item_max_width);
        this.itemMinWidth = res.getDimensionPixelSize(R.dimen.bottom_navigation_item_min_width);
        this.activeItemMaxWidth = res.getDimensionPixelSize(R.dimen.bottom_navigation_active_item_max_width);
        this.activeItemMinWidth = res.getDimensionPixelSize(R.dimen.bottom_navigation_active_item_min_width);
        this.itemHeight = res.getDimensionPixelSize(R.dimen.bottom_navigation_height);
        // API 14 and later get AutoTransitionStrategy, older devices the base TransitionStrategy;
        // selectItemAt uses it when animating.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            this.transitionHelper = new AutoTransitionStrategy();
        } else {
            this.transitionHelper = new TransitionStrategy();
        }

        // The menu gets the first chance via performItemAction with the presenter; only if it
        // reports the item unhandled does this view move its own selection, animated.
        onItemClickListener = ViewKt.guardClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                BottomNavigationItemView itemView = (BottomNavigationItemView) v;
                int itemPosition = itemView.getItemPosition();
                boolean handled = BottomNavigationMenuView.this.menu.performItemAction(itemView.getItemData(), BottomNavigationMenuView.this.presenter, 0);
                if (!handled) {
                    BottomNavigationMenuView.this.selectItemAt(itemPosition, true);
                }
            }
        });

        this.itemWidths = new int[5];
    }

    public BottomNavigationMenuView(Context context) {
        this(context, null);
    }

    @Override
    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = this.getChildCount();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Every item is forced to exactly itemHeight pixels tall.
        int maxChildHeight = MeasureSpec.makeMeasureSpec(this.itemHeight, MeasureSpec.EXACTLY);
        // Shifting mode with text: every unselected item reserves itemMinWidth, the selected item
        // takes what remains up to activeItemMaxWidth, and the rest is shared among the others up
        // to itemMaxWidth. Example: width 400, four items, min 80, active max 168, max 96 gives
        // selected min(160,168)=160, extra 240, unselected min(80,96)=80, leftover 0.
        if (this.shiftingMode && !iconsMode) {
            int minWidthTotal = this.itemMinWidth * (count - 1);
            int maxWidthSelected = Math.min(width - minWidthTotal, this.activeItemMaxWidth);
            int extra = width - maxWidthSelected;
            int maxWidthUnselected = Math.min(extra / (count - 1), this.itemMaxWidth);
            extra -= maxWidthUnselected * (count - 1);

            // Leftover pixels from the integer division go one each to the first items, so when no
            // cap limits them the widths add up to the full width.
            for (int i = 0; i < count; i++) {
                this.itemWidths[i] = (i == this.selectedPosition) ? maxWidthSelected : maxWidthUnselected;
                if (extra > 0) {
                    this.itemWidths[i]++;
                    extra--;
                }
            }
        } else {
            // Equal split capped at activeItemMaxWidth; a count of zero is treated as one to avoid
            // dividing by zero. Example: width 401, three items, large cap gives 133 each with
            // extra 2, so the first two become 134.
            int maxWidth = Math.min(width / (count == 0 ? 1 : count), this.activeItemMaxWidth);
            int extra = width - maxWidth * count;

            for (int i = 0; i < count; i++) {
                this.itemWidths[i] = maxWidth;
                if (extra > 0) {
                    this.itemWidths[i]++;
                    extra--;
                }
            }
        }

        // From here width accumulates the measured widths of the visible children, which becomes
        // this view's measured width.
        width = 0;

        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(MeasureSpec.makeMeasureSpec(this.itemWidths[i], MeasureSpec.EXACTLY), maxChildHeight);
                child.getLayoutParams().width = child.getMeasuredWidth();
                width += child.getMeasuredWidth();
            }
        }

        // Width is reported exactly as the sum of the children; height is always itemHeight.
        this.setMeasuredDimension(ViewCompat.resolveSizeAndState(width, MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), 0),
                ViewCompat.resolveSizeAndState(this.itemHeight, maxChildHeight, 0));
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int count = this.getChildCount();
        int width = right - left;
        int height = bottom - top;
        int used = 0;

        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            if (child.getVisibility() != GONE) {
                // Layout direction 1 is right-to-left: children are placed from the right edge
                // inward, so index 0 ends up rightmost.
                if (ViewCompat.getLayoutDirection(this) == 1) {
                    int rtl = width - used;
                    child.layout(rtl - child.getMeasuredWidth(), 0, rtl, height);
                } else {
                    child.layout(used, 0, used + child.getMeasuredWidth(), height);
                }

                used += child.getMeasuredWidth();
            }
        }

    }

    /**
     * The value is stored so items created by a later rebuild receive it, and is pushed at once to
     * any existing items; the text color and background setters follow the same pattern.
     */
    public final void setIconTintList(ColorStateList tint) {
        this.iconTintList = tint;
        if (this.items == null) {
            return;
        }

        for (BottomNavigationItemView item : items) {
            item.setIconTintList(tint);
        }
    }

    @Nullable
    public final ColorStateList getIconTintList() {
        return this.iconTintList;
    }

    public final void setItemTextColor(ColorStateList color) {
        this.itemTextColor = color;
        if (this.items == null) {
            return;
        }

        for (BottomNavigationItemView item : items) {
            item.setTextColor(color);
        }
    }

    public final ColorStateList getItemTextColor() {
        return this.itemTextColor;
    }

    public final int getWindowAnimations() {
        return 0;
    }

    public final void setItemBackgroundRes(int background) {
        this.itemBackgroundRes = background;
        if (this.items == null) {
            return;
        }

        for (BottomNavigationItemView item : items) {
            item.setItemBackground(background);
        }
    }

    public final int getItemBackgroundRes() {
        return this.itemBackgroundRes;
    }

    public final void setPresenter(BottomNavigationPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * Returns every current view to the pool, removes all children and creates one fresh or pooled
     * view per menu entry. An empty menu stops right after the views are removed. Needs menu and
     * presenter set.
     */
    public final void rebuildItems() {
        if (this.items != null) {
            for (BottomNavigationItemView item : items) {
                itemPool.release(item);
            }
            this.items = new BottomNavigationItemView[0];
        }

        this.removeAllViews();
        if (this.menu.size() == 0) {
            return;
        }

        this.items = new BottomNavigationItemView[this.menu.size()];
        this.shiftingMode = menu.size() > 3;

        for (int i = 0; i < this.menu.size(); i++) {
            // Presenter updates are suspended while each menu item is made checkable, so the
            // change does not reach the presenter during the rebuild.
            this.presenter.setUpdateSuspended(true);
            this.menu.getItem(i).setCheckable(true);
            this.presenter.setUpdateSuspended(false);
            BottomNavigationItemView itemView = this.getNewItem();
            this.items[i] = itemView;
            itemView.setIconTintList(this.iconTintList);
            itemView.setTextColor(this.itemTextColor);
            itemView.setItemBackground(this.itemBackgroundRes);
            itemView.setShiftingMode(shiftingMode);
            itemView.setIconsMode(iconsMode);
            itemView.initialize((MenuItemImpl) this.menu.getItem(i), 0);
            // The stored position lets the shared click listener map a view back to its index for
            // selectItemAt.
            itemView.setItemPosition(i);
            itemView.setOnClickListener(onItemClickListener);
            this.addView(itemView);
        }

        // Keeps the previous selection when it still exists, otherwise falls back to the last
        // item; selection 4 with a new three-item menu becomes 2.
        this.selectedPosition = Math.min(this.menu.size() - 1, this.selectedPosition);
        this.menu.getItem(this.selectedPosition).setChecked(true);
    }

    /**
     * Rebinds the existing views in place when the count matches; a change in menu size falls back
     * to a full rebuild.
     */
    public final void refreshItems() {
        int count = menu.size();
        if (count != items.length) {
            rebuildItems();
            return;
        }

        for (int i = 0; i < count; i++) {
            presenter.setUpdateSuspended(true);
            items[i].initialize((MenuItemImpl) menu.getItem(i), 0);
            presenter.setUpdateSuspended(false);
        }
    }

    private BottomNavigationItemView getNewItem() {
        BottomNavigationItemView item = itemPool.acquire();
        if (item == null) {
            item = new BottomNavigationItemView(this.getContext());
        }

        return item;
    }

    /**
     * Sets the counter on the view whose index matches the first menu entry with this id; unknown
     * ids are ignored. Relies on items being in menu order.
     */
    public final void setItemCounter(@IdRes int itemId, @Nullable CharSequence counterText) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == itemId) {
                items[i].setCounterText(counterText);
                return;
            }
        }
    }

    /**
     * The drawable is set on both the menu item and its view, so a later refreshItems, which
     * reinitializes views from the menu, keeps the new icon.
     */
    public final void setItemIcon(@IdRes int itemId, @DrawableRes int iconRes) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == itemId) {
                Drawable drawable = ViewUtils.getDrawable(this.getContext(), iconRes);
                menu.getItem(i).setIcon(drawable);
                items[i].setIcon(drawable);
                return;
            }
        }
    }

    /**
     * Returns early when the position is already selected, so no transition runs; otherwise the
     * transition is applied before any checked state changes.
     */
    private void selectItemAt(int position, boolean animate) {
        if (this.selectedPosition == position) {
            return;
        }

        if (animate) {
            transitionHelper.applyTransition(this);
        }

        // View and menu checked states are flipped together with presenter updates suspended;
        // selectedPosition is assigned last because the lines above use it as the old index.
        presenter.setUpdateSuspended(true);
        items[this.selectedPosition].setChecked(false);
        items[position].setChecked(true);
        menu.getItem(this.selectedPosition).setChecked(false);
        menu.getItem(position).setChecked(true);
        presenter.setUpdateSuspended(false);
        this.selectedPosition = position;
    }

    final int getActiveButton() {
        return this.selectedPosition;
    }

    /**
     * Unlike an item click, this also rebinds every item from the menu after the selection
     * changes.
     */
    final void selectItem(int position, boolean animate) {
        this.selectItemAt(position, animate);
        this.refreshItems();
    }

    /**
     * Assigned once in the constructor, which is why the final field can be declared after it.
     */
    private final OnClickListener onItemClickListener;
}
