/*
 * Builds a global-layout listener that measures the window space hidden at the bottom, usually by
 * the keyboard, and reports it to KeyboardController. The value is the screen height minus the
 * visible frame's bottom, clamped at 0, and is passed as the bottom inset with the other sides at
 * 0. For example, a screen 1920 high with a visible bottom of 1280 reports 640. In multi-window
 * mode on N and later it reports nothing.
 */
package sova.x.live;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.ViewTreeObserver;
import android.view.Window;

import com.vk.core.vc.KeyboardController;

public final class WindowLayoutListeners {
    public static ViewTreeObserver.OnGlobalLayoutListener create(final Activity activity, final Window window) {
        return new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode()) {
                    return;
                }

                Rect visibleFrame = new Rect();
                Rect padding = new Rect();

                window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
                int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
                int newPadding = Math.max(screenHeight - visibleFrame.bottom, 0);
                padding.bottom = newPadding;

                KeyboardController.INSTANCE.onInsetsChanged(padding);
            }
        };
    }
}
