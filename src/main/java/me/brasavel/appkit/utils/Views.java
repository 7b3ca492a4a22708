package me.brasavel.appkit.utils;

import android.graphics.Point;
import android.view.View;
import android.view.ViewParent;

/**
 * View helpers of the app kit: visibility changes (optionally faded) and the offset of a view inside
 * one of its ancestors.
 */
public final class Views {

    private Views() {
    }

    public static void setVisibility(View view, int visibility) {
        setVisibility(view, visibility, false, 0);
    }

    /** Sets the visibility; with animate the view fades in or out over duration ms. */
    public static void setVisibility(final View view, final int visibility, boolean animate, int duration) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        if (!animate || view.getVisibility() == visibility) {
            view.setAlpha(1f);
            view.setVisibility(visibility);
            return;
        }
        if (visibility == View.VISIBLE) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1f).setDuration(duration).setListener(null).start();
        } else {
            view.animate().alpha(0f).setDuration(duration).withEndAction(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(visibility);
                    view.setAlpha(1f);
                }
            }).start();
        }
    }

    /** The position of view's top left corner inside ancestor. */
    public static Point getPositionInAncestor(View view, View ancestor) {
        Point p = new Point();
        View v = view;
        while (v != null && v != ancestor) {
            p.x += v.getLeft() - v.getScrollX();
            p.y += v.getTop() - v.getScrollY();
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
        return p;
    }
}
