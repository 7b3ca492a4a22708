/*
 * Tells whether a view's globally visible rectangle lies wholly within the display's real size. A
 * null view or a view without a context gives false.
 */
package sova.x.live.base;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

public final class ViewHelper {

    public static String TAG = "VIEW_HELPER";

    public static final boolean isFullyVisible(View view) {
        if (view != null && view.getContext() != null) {
            final Rect rect = new Rect();
            view.getGlobalVisibleRect(rect);

            final WindowManager windowManager = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
            final Display display = windowManager.getDefaultDisplay();

            final Point point = new Point();
            // getRealSize covers the whole physical screen, including system bar areas, so only
            // the true screen edges bound the check.
            display.getRealSize(point);
            final int width = point.x;
            final int height = point.y;

            return (rect.left >= 0 && rect.right <= width && rect.top >= 0 && rect.bottom <= height);
        }

        return false;
    }

}
