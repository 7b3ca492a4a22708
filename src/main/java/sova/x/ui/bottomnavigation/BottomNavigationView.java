/*
 * A FrameLayout hosting a bottom navigation bar. A MenuBuilder holds the items, and a
 * BottomNavigationPresenter mirrors them into a BottomNavigationMenuView that draws the buttons.
 * The constructor links these three and applies styled attributes, possibly inflating a menu,
 * before adding the menu view. Selections flow from the menu's callback to the optional listener.
 * Appearance setters forward to the menu view, and id-based methods map between menu item ids and
 * button indexes by scanning the menu in order.
 */
package sova.x.ui.bottomnavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.support.annotation.DrawableRes;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.R;
import android.support.design.internal.BottomNavigationMenu;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.view.SupportMenuInflater;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomNavigationView extends FrameLayout {

    private final MenuBuilder menu;
    private final BottomNavigationMenuView menuView;

    private final BottomNavigationPresenter presenter = new BottomNavigationPresenter();

    private MenuInflater menuInflater;

    /**
     * Single-state arrays for the default text colors. A negated attribute matches when that state
     * is absent, so DISABLED_STATE_SET matches views that are not enabled.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };
    private static final int[] DISABLED_STATE_SET = {
            -android.R.attr.state_enabled
    };

    /**
     * Null means no listener. The menu callback then returns false for every item.
     */
    private OnItemSelectedListener listener;

    public BottomNavigationView(Context context) {
        this(context, null);
    }

    public BottomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomNavigationView(Context context, AttributeSet attrs,
                                int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        menu = new BottomNavigationMenu(context);
        menuView = new BottomNavigationMenuView(context);

        // The same params object is passed again to addView below, so the menu view is centered in
        // the frame.
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        menuView.setLayoutParams(params);

        // The presenter and menu view are linked to each other and to the menu before any
        // inflation. The inflateMenu call below then has a view to update.
        presenter.setMenuView(menuView);
        menuView.setPresenter(presenter);
        menu.addMenuPresenter(presenter);
        presenter.initForMenu(getContext(), menu);

        // Attributes fall back to defStyleAttr and then to this app's
        // Widget_Design_BottomNavigationView style. The array must be recycled once the reads
        // below finish.
        TintTypedArray a =
                TintTypedArray.obtainStyledAttributes(
                        context,
                        attrs,
                        R.styleable.BottomNavigationView,
                        defStyleAttr,
                        sova.x.R.style.Widget_Design_BottomNavigationView);
        if (a.hasValue(R.styleable.BottomNavigationView_itemIconTint)) {
            menuView.setIconTintList(
                    a.getColorStateList(R.styleable.BottomNavigationView_itemIconTint));
        }

        // Without an itemTextColor attribute, the colors come from the theme's textColorSecondary
        // and colorPrimary. This may yield null when either attribute does not resolve.
        menuView.setItemTextColor(
                a.hasValue(R.styleable.BottomNavigationView_itemTextColor)
                        ? a.getColorStateList(R.styleable.BottomNavigationView_itemTextColor) :
                        createDefaultColorStateList(android.R.attr.textColorSecondary));
        if (a.hasValue(R.styleable.BottomNavigationView_elevation)) {
            ViewCompat.setElevation(
                    this, a.getDimensionPixelSize(R.styleable.BottomNavigationView_elevation, 0));
        }
        // A missing itemBackground gives resource id 0.
        menuView.setItemBackgroundRes(
                a.getResourceId(R.styleable.BottomNavigationView_itemBackground, 0));
        if (a.hasValue(R.styleable.BottomNavigationView_menu)) {
            inflateMenu(a.getResourceId(R.styleable.BottomNavigationView_menu, 0));
        }

        a.recycle();

        addView(menuView, params);
        // Views have no elevation shadow before Lollipop, so a thin colored divider is added on
        // top instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            addCompatibilityTopDivider(context);
        }

        menu.setCallback(
                new MenuBuilder.Callback() {
                    @Override
                    public void onMenuModeChange(MenuBuilder menu) {
                    }

                    @Override
                    public boolean onMenuItemSelected(MenuBuilder menu, MenuItem item) {
                        // Returns true only when a listener exists and returns false for the item.
                        // With no listener, or when the listener accepts the item, the result is
                        // false.
                        return listener != null && !listener.onItemSelected(item);
                    }
                });
    }

    public void setOnNavigationItemSelectedListener(@Nullable OnItemSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    public Menu getMenu() {
        return menu;
    }

    @Nullable
    public ColorStateList getItemIconTintList() {
        return menuView.getIconTintList();
    }

    public void setItemIconTintList(@Nullable ColorStateList tint) {
        menuView.setIconTintList(tint);
    }

    @Nullable
    public ColorStateList getItemTextColor() {
        return menuView.getItemTextColor();
    }

    public void setItemTextColor(@Nullable ColorStateList textColor) {
        menuView.setItemTextColor(textColor);
    }

    public int getMaxItemCount() {
        // A fixed value, whatever the menu holds.
        return 5;
    }

    @DrawableRes
    public int getItemBackgroundResource() {
        return menuView.getItemBackgroundRes();
    }

    public void setItemBackgroundResource(@DrawableRes int background) {
        menuView.setItemBackgroundRes(background);
    }

    public interface OnItemSelectedListener {
        boolean onItemSelected(@NonNull MenuItem item);
    }

    /**
     * Updates are suspended while items are inflated, so the presenter does not rebuild for each
     * added item. A single forced update follows.
     */
    private void inflateMenu(int resId) {
        presenter.setUpdateSuspended(true);
        getMenuInflater().inflate(resId, menu);
        presenter.setUpdateSuspended(false);
        presenter.updateMenuView(true);
    }

    /**
     * Resolves the base color attribute and colorPrimary. Returns null if either cannot be
     * resolved. The same TypedValue is reused, so resourceId is read before the second resolve
     * overwrites it.
     */
    private ColorStateList createDefaultColorStateList(int baseColorThemeAttr) {
        TypedValue value = new TypedValue();
        if (!getContext().getTheme().resolveAttribute(baseColorThemeAttr, value, true)) {
            return null;
        }
        ColorStateList baseColor =
                AppCompatResources.getColorStateList(getContext(), value.resourceId);
        if (!getContext()
                .getTheme()
                .resolveAttribute(sova.x.R.attr.colorPrimary, value, true)) {
            return null;
        }
        int colorPrimary = value.data;
        int defaultColor = baseColor.getDefaultColor();
        // ColorStateList picks the first matching state set. A disabled item gets the base
        // disabled color even when checked. A checked item gets colorPrimary. EMPTY_STATE_SET
        // matches everything else and gives the default color.
        return new ColorStateList(
                new int[][]{DISABLED_STATE_SET, CHECKED_STATE_SET, EMPTY_STATE_SET},
                new int[]{
                        baseColor.getColorForState(DISABLED_STATE_SET, defaultColor),
                        colorPrimary,
                        defaultColor
                });
    }

    /**
     * The inflater is created lazily on first use and cached for later calls.
     */
    private MenuInflater getMenuInflater() {
        if (menuInflater == null) {
            menuInflater = new SupportMenuInflater(getContext());
        }
        return menuInflater;
    }

    private void addCompatibilityTopDivider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(
                ContextCompat.getColor(context, sova.x.R.color.design_bottom_navigation_shadow_color));
        // Full width, with its height taken from the shadow-height dimension. The frame's default
        // top-start gravity keeps it at the top.
        LayoutParams dividerParams =
                new LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        getResources()
                                .getDimensionPixelSize(sova.x.R.dimen.design_bottom_navigation_shadow_height));
        divider.setLayoutParams(dividerParams);
        addView(divider);
    }

    public final void setItemIconRes(@IdRes int itemId, @DrawableRes int iconRes) {
        menuView.setItemIcon(itemId, iconRes);
    }

    public final void setBadgeText(@IdRes int itemId, @Nullable CharSequence text) {
        menuView.setItemCounter(itemId, text);
    }

    /**
     * Every menu index whose item id matches is passed to selectItem, along with isLong. An id
     * with no match changes nothing.
     */
    public final void setItemCheckedById(@IdRes int id, boolean isLong) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == id) {
                menuView.selectItem(i, isLong);
            }
        }
    }

    public int getActiveMenuId() {
        final int index = menuView.getActiveButton();
        // The active button index is checked against the menu size. A negative or stale index
        // gives -1 instead of an exception.
        if (index >= 0 && index < menu.size()) {
            return menu.getItem(index).getItemId();
        }
        return -1;
    }

}
