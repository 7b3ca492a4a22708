/*
 * Shows an inflated layout as its own full-screen window through the activity's WindowManager,
 * with hooks for subclasses. show runs onViewReady and then adds the view. The attach listener
 * tracks whether the view is in a window. finish, called directly or through the back key, calls
 * onClose and then removes the view, at most once.
 */
package sova.gifs;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import sova.x.R;

public abstract class GifWindow implements View.OnAttachStateChangeListener, View.OnKeyListener {
    final Activity activity;
    final WindowManager windowManager;
    final View view;
    /**
     * Set and cleared only by the attach callbacks, so finish does nothing until the window system
     * has actually attached the view.
     */
    boolean attached = false;
    /**
     * Never reset, so finish takes effect at most once per instance, even if show is called again.
     */
    boolean finished = false;

    public GifWindow(@NonNull Activity activity, @LayoutRes int layout) {
        this.activity = activity;
        this.windowManager = activity.getWindowManager();
        // Inflated with no parent, so the root's layout attributes are not applied, and the window
        // size comes from createLayoutParams instead.
        this.view = activity.getLayoutInflater().inflate(layout, null);
        view.setOnKeyListener(this);
        view.addOnAttachStateChangeListener(this);
    }

    @CallSuper
    public final void show() {
        // Runs before addView, so a subclass binds its views before the window appears.
        onViewReady(view);
        windowManager.addView(view, createLayoutParams());
    }

    @CallSuper
    public void finish() {
        if (attached && !finished) {
            // Set before onClose so that a nested finish call, for example one made from onClose,
            // returns at the guard.
            finished = true;
            onClose();
            try {
                windowManager.removeView(view);
            } catch (Throwable t) {
                Log.e("VKWindow", "finish()", t);
                try {
                    windowManager.removeViewImmediate(view);
                } catch (Throwable t1) {
                    throw new RuntimeException(t1);
                }
            }
        }
    }

    public WindowManager.LayoutParams createLayoutParams() {
        return new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                0, PixelFormat.RGBA_8888
        );
    }

    public final <T extends View> T findView(@IdRes int id) {
        return (T) view.findViewById(id);
    }

    @CallSuper
    public void onViewReady(@NonNull View v) {
    }

    @CallSuper
    public void onClose() {
    }

    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is consumed on both down and up, but only the up event closes the
            // window, so one press finishes once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                finish();
            }
            return true;
        }
        return false;
    }

    @Override
    public final void onViewAttachedToWindow(View v) {
        attached = true;
    }

    @Override
    public final void onViewDetachedFromWindow(View v) {
        attached = false;
    }
}
