/*
 * Offers static helpers for views. Two of them measure the global visible rectangle, giving the
 * visible-area ratio and the visible top. The others give the on-screen offset between two views,
 * set a toolbar navigation icon tinted with the theme's secondary text color, and build a fragment
 * tag string. The rectangle helpers reuse one Rect per thread and read their answer out of it
 * before returning.
 */
package com.vk.im.ui.utils;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.FloatRange;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.vk.core.drawable.TintedDrawable;

public final class ViewUtils {
    /**
     * One Rect per thread avoids an allocation on each call and keeps threads from overwriting
     * each other's Rect.
     */
    private static final ThreadLocal<Rect> rectCache = new ThreadLocal<Rect>() {
        @Override
        protected final Rect initialValue() {
            return new Rect();
        }
    };

    public static boolean isMostlyVisible(View view, @FloatRange(from = 0.0d, to = 1.0d) float visibleFraction) {
        Rect rect = rectCache.get();
        view.getGlobalVisibleRect(rect);
        // Compares visible pixels to the full view area. Example: a 100x200 view with 100x150
        // visible gives 15000 / 20000 = 0.75, so a visibleFraction of 0.7 returns true.
        return ((float) (rect.width() * rect.height())) / ((float) (view.getHeight() * view.getWidth())) >= visibleFraction;
    }

    public static int getGlobalTop(View view) {
        Rect rect = rectCache.get();
        view.getGlobalVisibleRect(rect);
        return rect.top;
    }

    public static Point locationDifference(@Nullable View v1, @Nullable View v2) {
        int[] array1 = {0, 0};
        int[] array2 = {0, 0};
        // If either view is null, both arrays stay {0, 0} and the result is (0, 0).
        if (!(v1 == null || v2 == null)) {
            v1.getLocationOnScreen(array1);
            v2.getLocationOnScreen(array2);
        }
        // Example: v1 at (120, 300) and v2 at (20, 100) on screen give Point(100, 200).
        return new Point(array1[0] - array2[0], array1[1] - array2[1]);
    }

    public static void setNavigationIconTinted(@Nullable Toolbar toolbar, @Nullable Drawable drawable) {
        if (toolbar != null) {
            TypedArray obtainStyledAttributes = toolbar.getContext().getTheme()
                    .obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
            ColorStateList tintState;
            try {
                // The color is read before recycle(), which sits in finally so the TypedArray is
                // released even if reading throws.
                tintState = obtainStyledAttributes.getColorStateList(0);
            } finally {
                obtainStyledAttributes.recycle();
            }
            // Without a tint color or without a drawable, the icon is set untinted, and a null
            // drawable removes the navigation icon.
            if (tintState != null && drawable != null) {
                toolbar.setNavigationIcon(new TintedDrawable(drawable, tintState));
                return;
            }
            toolbar.setNavigationIcon(drawable);
        }
    }

    public static String fragmentTag(int mListContainerId, long mItemId) {
        // Example: fragmentTag(5, 2) returns "android:switcher:5:2".
        return "android:switcher:" + mListContainerId + ":" + mItemId;
    }
}
