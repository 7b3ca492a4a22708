/*
 * Finds whether a screen point lands on a clickable, visible view in a tree; the click variant
 * also triggers that view's click. The search is depth first. A view whose bounds hold the point
 * is tested first, and only if it does not count are its children searched in index order. The
 * search stops at the first hit.
 */
package sova.x.live.base;

import android.view.View;
import android.view.ViewGroup;

public final class ViewHitTester {

    public interface ViewClickAction {

        boolean onClick(View view);
    }

    private static ViewClickAction createClickAction(final boolean click) {
        return new ViewClickAction() {
            @Override
            public boolean onClick(View view) {
                // A view counts when it has click listeners or is clickable, and its visibility is
                // VISIBLE. callOnClick invokes the attached listener directly.
                if ((view.hasOnClickListeners() || view.isClickable()) && view.getVisibility() == View.VISIBLE) {
                    if (click) {
                        view.callOnClick();
                    }
                    return true;
                }
                return false;
            }
        };
    }

    public static final boolean hitTest(float x, float y, View view) {
        return hitTest(x, y, view, createClickAction(false));
    }

    public static final boolean hitTestAndClick(float x, float y, View view) {
        return hitTest(x, y, view, createClickAction(true));
    }

    private static boolean hitTest(float x, float y, View view, ViewClickAction predicate) {
        final int location[] = new int[2];
        view.getLocationOnScreen(location);

        // Bounds are exclusive on all four edges, and x and y must be screen coordinates. A 100x50
        // view at (10, 20) matches (60, 40) but not (10, 40).
        final int viewX = location[0];
        final int viewY = location[1];

        // point is inside view bounds
        if ((x > viewX && x < (viewX + view.getWidth())) && (y > viewY && y < (viewY + view.getHeight()))) {
            if (predicate.onClick(view)) {
                return true;
            } else {
                boolean hitted = false;
                if (view instanceof ViewGroup) {
                    final ViewGroup vg = (ViewGroup) view;
                    int countChildren = vg.getChildCount();
                    for (int i = 0; i < countChildren; i++) {
                        hitted = hitTest(x, y, vg.getChildAt(i), predicate);
                        if (hitted) {
                            break;
                        }
                    }
                }
                return hitted;
            }
        } else {
            return false;
        }
    }

}
