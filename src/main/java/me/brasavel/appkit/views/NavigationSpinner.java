package me.brasavel.appkit.views;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;

/**
 * The toolbar's drop-down (a screen's sections); a helper may size the opened list to the window.
 */
public class NavigationSpinner extends AppCompatSpinner {
    /** Picks the opened list's width. */
    public interface DropDownWidthHelper {
        /**
         * @param defaultWidth      the list's own width
         * @param windowWidth       the width of the window the spinner is in
         * @param oppositeSideWidth the room between the spinner's far edge and the window's edge
         */
        int getDropDownWidth(NavigationSpinner spinner, int defaultWidth, int windowWidth, int oppositeSideWidth);
    }

    private DropDownWidthHelper dropDownWidthHelper;
    private final int[] location = new int[2];

    public NavigationSpinner(Context context) {
        super(context);
    }

    public NavigationSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropDownWidthHelper(DropDownWidthHelper helper) {
        dropDownWidthHelper = helper;
    }

    @Override
    public boolean performClick() {
        if (dropDownWidthHelper != null) {
            int windowWidth = getRootView().getWidth();
            getLocationInWindow(location);
            int opposite = windowWidth - location[0] - getWidth();
            setDropDownWidth(dropDownWidthHelper.getDropDownWidth(this, getDropDownWidth(), windowWidth, opposite));
        }
        return super.performClick();
    }
}
