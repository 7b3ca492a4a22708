/*
 * Converts dp and sp to pixels, reports display size and orientation, classifies the device as
 * phone or tablet, and walks view trees. The aliases delegate to a few base methods: dp, dpFloat,
 * width, height and getScreenSize.
 */
package com.vk.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

/**
 * Screen metrics: dp and sp to pixels, the display size and the kind of device (phone or tablet).
 */
public final class Screen {

    public interface ViewVisitor {
        void visit(View view);
    }

    private Screen() {
    }

    /**
     * System resources need no context, but they give the system's default metrics; getScreenSize
     * uses the context's resources instead.
     */
    private static DisplayMetrics metrics() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float density() {
        return metrics().density;
    }

    public static int dp(int dp) {
        return dp((float) dp);
    }

    public static int dp(float dp) {
        // Rounds to the nearest pixel: density 2.75 turns 10 dp into 27.5, which becomes 28.
        return Math.round(dp * density());
    }

    public static float dpFloat(float dp) {
        return dp * density();
    }

    public static int dpToPx(int dp) {
        return dp(dp);
    }

    public static int dpToPx(float dp) {
        return dp(dp);
    }

    public static int dpToPxInt(int dp) {
        return dp(dp);
    }

    public static float dpToPxFloat(float dp) {
        return dpFloat(dp);
    }

    public static int sp(float sp) {
        // Also applies the user's font scale: density 2 and font scale 1.3 turn 14 sp into 36.4,
        // which becomes 36.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics()));
    }

    public static int width() {
        return metrics().widthPixels;
    }

    public static int height() {
        return metrics().heightPixels;
    }

    public static int getWidth() {
        return width();
    }

    public static int getHeight() {
        return height();
    }

    /** The shorter side of the display. */
    public static int size() {
        // A 1080×1920 display gives 1080 in either orientation.
        return Math.min(width(), height());
    }

    public static Point getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new Point(dm.widthPixels, dm.heightPixels);
    }

    public static Point getDisplaySize(Context context) {
        return getScreenSize(context);
    }

    public static Point displaySize(Context context) {
        return getScreenSize(context);
    }

    public static int swipeThreshold() {
        return dp(50);
    }

    public static boolean isTablet(Context context) {
        // smallestScreenWidthDp does not change on rotation, so a phone stays a phone in
        // landscape.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    public static boolean isPhone(Context context) {
        return !isTablet(context);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context) {
        // Not simply the opposite of isLandscape: an undefined orientation makes both false.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean isLargeScreen() {
        // Keeps only the size bits, so both LARGE and XLARGE pass.
        int layout = Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return layout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** Visits the view and every view below it. */
    public static void traverse(View view, ViewVisitor visitor) {
        // The parent is visited before its children, depth-first, one recursion level per tree
        // level.
        visitor.visit(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                traverse(group.getChildAt(i), visitor);
            }
        }
    }
}
