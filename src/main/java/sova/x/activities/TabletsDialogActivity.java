/*
 * Base activity that can show its content as a width-limited, dialog-like window. The constructor
 * sets the defaults. onPostCreate and onConfigurationChanged both apply the window parameters, so
 * the width is recomputed from the current screen. Every content view is wrapped in a
 * FitSystemWindowsFragmentWrapperFrameLayout. Subclasses must set resizeWindow before onPostCreate
 * and setContentView read it.
 */
package sova.x.activities;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.vk.core.view.FitSystemWindowsFragmentWrapperFrameLayout;

import me.brasavel.appkit.utils.Dimens;

import sova.x.R;
import sova.x.VKActivity;

public class TabletsDialogActivity extends VKActivity {
    private int gravity;
    private int sidePadding;
    private int maxWidth;
    private int softInputMode;
    private int backgroundRes;
    /**
     * When true, applyWindowParams sizes the window, and setContentView skips padding clipping.
     */
    protected boolean resizeWindow;

    public TabletsDialogActivity() {
        this.gravity = Gravity.CENTER;
        // Dimens.dp turns these values into pixels when the activity is constructed.
        this.sidePadding = Dimens.dp(32.0F);
        this.maxWidth = Dimens.dp(760.0F);
        this.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        this.backgroundRes = android.R.color.white;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyWindowParams(getWindow(), this.resizeWindow);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rotation changes widthPixels, so the window width is computed again.
        applyWindowParams(getWindow(), this.resizeWindow);
    }

    public final void setCardsBackground(int horizontal) {
        // Applied at the next applyWindowParams call, in onPostCreate or after a configuration
        // change.
        this.backgroundRes = R.color.cards_bg;
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Goes to the View overload, so inflated layouts get the same wrapper.
        setContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    @Override
    public void setContentView(View view) {
        FitSystemWindowsFragmentWrapperFrameLayout decor = new FitSystemWindowsFragmentWrapperFrameLayout(this);
        // setClipToPadding is only called on Lollipop and above, and only when the window is not
        // resized.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !this.resizeWindow) {
            decor.setClipToPadding(true);
        }
        decor.addView(view);
        super.setContentView(decor);
    }

    // Sizes the window as a centered, width-limited dialog when requested.
    private void applyWindowParams(Window window, boolean isChatLayout) {
        if (isChatLayout) {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            int screenWidth = this.getResources().getDisplayMetrics().widthPixels;
            // The window is capped by a padding on each side. For example, at density 2
            // sidePadding is 64 and maxWidth is 1520; a 1080-pixel screen gives 1080 - 128 = 952,
            // and min picks 952.
            int targetWidth = screenWidth - (sidePadding << 1);
            layoutParams.width = Math.min(maxWidth, targetWidth);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;

            layoutParams.softInputMode = softInputMode;
            layoutParams.gravity = this.gravity;
            window.setAttributes(layoutParams);

            // Also set on the window directly, as well as through the attributes.
            window.setSoftInputMode(softInputMode);
        }
        // Runs whether or not the window was resized.
        window.setBackgroundDrawableResource(backgroundRes);
    }
}
