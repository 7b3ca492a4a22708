package sova.x;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.vk.core.util.Screen;

/**
 * Small view and main-thread helpers.
 */
public final class ViewUtils {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private ViewUtils() {
    }

    /** Changes the visibility only when it differs. */
    public static void setVisibility(View view, int visibility) {
        if (view != null && view.getVisibility() != visibility) view.setVisibility(visibility);
    }

    /** VISIBLE when visible, else GONE. */
    public static void setVisible(View view, boolean visible) {
        view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Enables the view; a disabled one is dimmed. */
    public static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    public static void setText(TextView view, CharSequence text) {
        setText(view, text, false);
    }

    /** With goneIfEmpty, an empty text hides the view (GONE) and a text shows it. */
    public static void setText(TextView view, CharSequence text, boolean goneIfEmpty) {
        if (view == null) return;
        view.setText(text);
        if (goneIfEmpty) setVisibility(view, TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }

    public static void setText(TextView view, int resId) {
        if (view != null) view.setText(resId);
    }

    /** Runs the action after the view's next layout; with now, at once if the view is already laid out. */
    public static void runWhenLaidOut(final View view, boolean now, final Runnable action) {
        if (now && view.getWidth() > 0) {
            action.run();
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                action.run();
            }
        });
    }

    public static void setTextOrGone(TextView view, CharSequence text, boolean goneIfEmpty) {
        setText(view, text, goneIfEmpty);
    }

    /** The status bar's height in px (the "android" status_bar_height dimen), 0 when there is none. */
    public static int getStatusBarHeight() {
        android.content.res.Resources res = android.content.res.Resources.getSystem();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? res.getDimensionPixelSize(id) : 0;
    }

    /** The display's rotation in degrees (0, 90, 180, 270). */
    public static int getDisplayRotation(android.app.Activity activity) {
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case android.view.Surface.ROTATION_90:
                return 90;
            case android.view.Surface.ROTATION_180:
                return 180;
            case android.view.Surface.ROTATION_270:
                return 270;
            default:
                return 0;
        }
    }

    public static Drawable getDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }

    public static void post(Runnable r) {
        handler.post(r);
    }

    public static void postDelayed(Runnable r, long delayMs) {
        handler.postDelayed(r, delayMs);
    }

    public static void removeCallbacks(Runnable r) {
        handler.removeCallbacks(r);
    }

    public static void cancelDelayed(Runnable r) {
        handler.removeCallbacks(r);
    }

    /** Runs at once on the main thread, else posts to it. */
    public static void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) r.run();
        else handler.post(r);
    }

    public static void runOnMainThread(Runnable r) {
        runOnUiThread(r);
    }

    public static void postToMain(Runnable r) {
        handler.post(r);
    }

    /** A content scroll view without the overscroll glow. */
    public static void setupScrollView(View view) {
        if (view != null) view.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    public static void setNavigationIcon(Toolbar toolbar, int resId) {
        if (toolbar != null) toolbar.setNavigationIcon(resId);
    }

    /** Fills a screen's own toolbar with the menu its fragment builds (again after the menu's state changed). */
    public static void applyToolbarStyle(android.app.Fragment fragment, Toolbar toolbar) {
        if (toolbar == null || fragment.getActivity() == null) return;
        toolbar.getMenu().clear();
        fragment.onCreateOptionsMenu(toolbar.getMenu(), fragment.getActivity().getMenuInflater());
    }

    /** The closed spinner's text reads like a toolbar title: medium weight. */
    public static void applySpinnerStyle(View view) {
        if (view instanceof TextView) ((TextView) view).setTypeface(com.vk.core.ui.Font.Medium.getTypeface());
    }

    /** Dismisses a showing dialog; a window that is already gone is ignored. */
    public static void dismissSafely(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) return;
        try {
            dialog.dismiss();
        } catch (Exception ignored) {
        }
    }

    public static void dismissDialog(Dialog dialog) {
        dismissSafely(dialog);
    }

    public static View inflate(ViewGroup parent, int layoutId) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
    }

    /** The kind of screen: 2 a tablet (smallest width 600dp or more), 0 a phone. */
    public static int getScreenType(Context context) {
        return Screen.isTablet(context) ? 2 : 0;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, 0);
        } finally {
            a.recycle();
        }
    }

    /** The resource id the theme attribute points at. */
    public static int resolveAttr(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getResourceId(0, 0);
        } finally {
            a.recycle();
        }
    }

    public static boolean resolveBoolean(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getBoolean(0, false);
        } finally {
            a.recycle();
        }
    }

    /** Fades the window's status bar from its color to {@code color}. */
    public static void animateStatusBarColor(Window window, int color) {
        if (window == null) return;
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), window.getStatusBarColor(), color);
        animator.addUpdateListener(a -> window.setStatusBarColor((Integer) a.getAnimatedValue()));
        animator.start();
    }
}
