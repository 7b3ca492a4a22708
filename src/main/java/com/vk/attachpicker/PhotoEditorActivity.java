/*
 * Hosts a single ImageEditorScreen for the image file passed in the intent, inside a
 * ScreenContainer. The activity forwards its lifecycle and back presses to the container, and it
 * closes either when the container is dismissed or when the editor reports a result through
 * onResult, which becomes the activity result.
 */
package com.vk.attachpicker;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;

import com.vk.attachpicker.avatar.ImageEditorScreen;
import com.vk.core.simplescreen.ScreenContainer;
import com.vk.core.util.KeyboardUtils;

import java.io.File;

import sova.x.R;
import sova.x.VKActivity;

public class PhotoEditorActivity extends VKActivity implements AttachResulter, ScreenContainer.DismissListener {
    private ScreenContainer screenContainer;
    private boolean forceThumb;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyboardUtils.hideKeyboard(this);
        // Passed unchanged to the editor screen.
        forceThumb = getIntent().getBooleanExtra("force_thumb", false);
        setContentView(R.layout.picker_layout_window_screen_container);
        screenContainer = (ScreenContainer) findViewById(R.id.sc_container);
        screenContainer.setOnDismissListener(this);
        final View topPaddingView = findViewById(R.id.view_top_padding);
        // Runs on every layout pass, so the screen mode follows any change to the top padding
        // view.
        topPaddingView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                screenContainer.setScreenMode(topPaddingView.getPaddingTop());
            }
        });
        File imageFile = (File) getIntent().getSerializableExtra("file");
        // Without a file there is nothing to edit, so the activity closes before any screen is
        // pushed.
        if(imageFile == null) {
            finish();
            return;
        }
        screenContainer.push(new ImageEditorScreen(imageFile, null, forceThumb, null));
    }

    @Override public void onResume() {
        super.onResume();
        screenContainer.resumeCurrent();
    }

    @Override public void onPause() {
        super.onPause();
        screenContainer.pauseCurrent();
    }

    @Override public void onDestroy() {
        super.onDestroy();
        screenContainer.clear();
    }

    @Override public void onBackPressed() {
        // The current screen handles the back press first; the activity closes only if the screen
        // does not.
        if(!screenContainer.handleBackPress()) {
            super.onBackPressed();
        }
    }

    @Override public final void onDismiss() {
        super.finish();
    }

    @Override public final void onResult(Intent data) {
        // A null result means the edit was cancelled; otherwise the data is returned with
        // RESULT_OK.
        if(data == null) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
