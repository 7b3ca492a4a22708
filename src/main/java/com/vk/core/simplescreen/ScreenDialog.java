/*
 * Full-screen Dialog that hosts a ScreenContainer and turns dialog dismissal into screen
 * navigation. Calls to dismiss, including those from a back press on this cancelable dialog, first
 * go to the container's back handling, so the window closes only once no screen is left. When the
 * container empties it calls onDismiss, which closes the window directly. The host must pass its
 * own resume, pause and destroy events through onResume, onPause and onDestroy.
 */
package com.vk.core.simplescreen;

import android.app.Activity;
import android.app.Dialog;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import sova.x.R;

@SuppressWarnings("ConstantConditions")
public final class ScreenDialog extends Dialog implements ScreenContainer.DismissListener {

    private final ScreenContainer container;

    public ScreenDialog(@NonNull Activity activity) {
        super(activity, R.style.FullScreenDialogDialog);

        // Cancelable so the back key cancels, which goes through dismiss and so pops screens.
        // Touches outside do not cancel.
        setCancelable(true);
        setCanceledOnTouchOutside(false);

        final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.windowAnimations = R.style.PickerDialogNoAnimation;
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING;
        getWindow().setAttributes(params);

        if (activity.getResources().getBoolean(R.bool.picker_transparent_status_bar)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        setContentView(activity.getLayoutInflater().inflate(R.layout.picker_layout_window_screen_container, null));
        container = (ScreenContainer) findViewById(R.id.sc_container);
        container.setOnDismissListener(this);

        final View paddingView = findViewById(R.id.view_top_padding);
        // The top padding of this view is read after each layout pass and passed on as the screen
        // mode, so screens receive a pixel value.
        paddingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                container.setScreenMode(paddingView.getPaddingTop());
            }
        });
    }

    public final void onResume() {
        container.resumeCurrent();
    }

    public final void onPause() {
        container.pauseCurrent();
    }

    public final void onDestroy() {
        container.clear();
    }

    @Override
    public final void dismiss() {
        if (!container.handleBackPress()) {
            super.dismiss();
        }
    }

    @Override
    public final void onDismiss() {
        // Calls the superclass directly, because this.dismiss would route back into
        // handleBackPress.
        super.dismiss();
    }

    public final void push(Screen2 screen) {
        container.push(screen);
    }
}
