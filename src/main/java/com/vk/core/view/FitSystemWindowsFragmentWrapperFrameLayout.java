/*
 * A fits-system-windows frame layout that paints a status bar background over the top inset. When
 * the view fits system windows, it reads two theme colors. The first is kept as the color painted
 * behind the inset. The second is applied to the window's status bar on Lollipop and later,
 * looking one ContextWrapper level deep for the Activity. Each inset pass records whether a top
 * inset exists, and drawing stays on only when there is such an inset or a background.
 */
package com.vk.core.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Window;

import com.vk.resources.R;

public class FitSystemWindowsFragmentWrapperFrameLayout extends FitSystemWindowsFrameLayout {
    /**
     * Index 0 holds the back color and index 1 the front color; the two getters read them by these
     * positions.
     */
    private static final int[] statusBarColorAttrs = {R.attr.statusBarColorBack, R.attr.statusBarColorFront};

    private final Paint statusBarPaint = new Paint();
    /**
     * -1 marks "no color" and turns painting off; because -1 is also the int for opaque white, a
     * white value behaves as unset.
     */
    private int statusBarColor = -1;
    private boolean hasTopInset;

    public FitSystemWindowsFragmentWrapperFrameLayout(Context context) {
        this(context, null);
    }

    public FitSystemWindowsFragmentWrapperFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FitSystemWindowsFragmentWrapperFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (ViewCompat.getFitsSystemWindows(this)) {
            statusBarColor = getStatusBarBackColor(context);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final int frontColor = getStatusBarFrontColor(context);
                if (context instanceof Activity) {
                    Window window = ((Activity) context).getWindow();
                    if (window != null && frontColor != -1) {
                        window.setStatusBarColor(frontColor);
                    }
                } else if (context instanceof ContextWrapper) {
                    // Only the direct base context is checked, so a deeper chain of wrappers
                    // leaves the window color unchanged.
                    Context activity = ((ContextWrapper) context).getBaseContext();
                    if (activity instanceof Activity) {
                        Window window = ((Activity) activity).getWindow();
                        if (window != null && frontColor != -1) {
                            window.setStatusBarColor(frontColor);
                        }
                    }
                }
            }
        }
    }

    public int getInsetTop() {
        return FitSystemWindowsFrameLayout.getTopInsetProvider().getInset(getLastInsets());
    }

    public void setStatusBarBackgroundColor(int color) {
        statusBarColor = color;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Paints a full-width band from y 0 to the current top inset, e.g. 0 to 72 for a 72px
        // inset, on top of whatever super drew.
        if (hasTopInset && statusBarColor != -1) {
            int top = getInsetTop();
            if (top > 0) {
                statusBarPaint.setColor(statusBarColor);
                canvas.drawRect(0.0f, 0.0f, (float) getWidth(), (float) top, statusBarPaint);
            }
        }
    }

    @Override
    @NonNull
    public final Rect applyInsets(@NonNull Rect insets) {
        // hasTopInset follows the insets returned by super, not the ones passed in.
        insets = super.applyInsets(insets);
        hasTopInset = insets.top > 0;
        // With neither a top inset nor a background, the view skips onDraw entirely.
        setWillNotDraw(!hasTopInset && getBackground() == null);
        return insets;
    }

    @SuppressLint("ResourceType")
    private static int getStatusBarFrontColor(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return -1;
        }
        TypedArray a = context.obtainStyledAttributes(statusBarColorAttrs);
        try {
            int color = a.getColor(1, -1);
            return color;
        } finally {
            a.recycle();
        }
    }

    private static int getStatusBarBackColor(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return -1;
        }
        TypedArray a = context.obtainStyledAttributes(statusBarColorAttrs);
        try {
            int color = a.getColor(0, -1);
            return color;
        } finally {
            a.recycle();
        }
    }
}
