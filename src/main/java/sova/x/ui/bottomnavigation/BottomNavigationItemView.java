package sova.x.ui.bottomnavigation;

import android.content.Context;
import android.graphics.Color;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.v7.view.menu.MenuItemImpl;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import sova.x.R;

/**
 * One tab of the bar (BottomNavigationMenuView): the design library's item with a counter beside its icon and an
 * icons-only mode. A tab that becomes checked checks its menu item too, so the menu follows the row's selection.
 */
public final class BottomNavigationItemView extends android.support.design.internal.BottomNavigationItemView {
    private final TextView counter;

    public BottomNavigationItemView(Context context) {
        super(context);
        counter = new TextView(context);
        counter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        counter.setTextColor(Color.WHITE);
        counter.setBackgroundResource(R.drawable.bottom_navigation_counter);
        counter.setGravity(Gravity.CENTER);
        counter.setVisibility(GONE);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        int dp = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_counter_offset);
        params.leftMargin = dp * 2;
        params.topMargin = dp / 2;
        addView(counter, params);
    }

    public void setShiftingMode(boolean shifting) {
        setShifting(shifting);
    }

    /** Icons only: no tab shows its title. */
    public void setIconsMode(boolean iconsMode) {
        setLabelVisibilityMode(iconsMode ? LabelVisibilityMode.LABEL_VISIBILITY_UNLABELED : LabelVisibilityMode.LABEL_VISIBILITY_AUTO);
    }

    /** The counter beside the icon; none for an empty text. */
    public void setCounterText(CharSequence text) {
        counter.setText(text);
        counter.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }

    @Override
    public void setChecked(boolean checked) {
        MenuItemImpl item = getItemData();
        if (checked && item != null && !item.isChecked()) {
            item.setChecked(true);
            // The other tabs' menu items are unchecked now: their icons follow.
            if (getParent() instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) getParent();
                for (int i = 0; i < row.getChildCount(); i++) {
                    row.getChildAt(i).refreshDrawableState();
                }
            }
        }
        super.setChecked(checked);
    }
}
