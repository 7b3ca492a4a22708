/*
 * Hosts a story camera on a black background. Until openEditor runs, it shows only an inflated
 * placeholder stub; openEditor swaps the stub for a StoryCreateView, and closeEditor tears that
 * editor down and puts the stub back. The editor field is the shared state: while it is null,
 * lifecycle, permission, activity-result and back calls do nothing, and key events fall back to
 * this view's own handling.
 */
package com.vk.stories;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.masks.MaskManager;
import com.vk.media.camera.CameraHolder;
import com.vk.stories.util.StoriesUtils;
import sova.media.MediaFocusManager;
import sova.x.R;

import java.util.List;

public final class StoryCreatorView extends StoryMasksView {
    private final StoryCreateView.CloseListener listener;

    private StoryCreateView editor;
    private View stubView;

    public StoryCreatorView(@NonNull Context context, StoryCreateView.CloseListener listener) {
        super(context);
        setBackgroundColor(Color.BLACK);
        this.listener = listener;
        // Inflated without attaching so it can be added here and re-added by closeEditor after
        // removeAllViews.
        stubView = LayoutInflater.from(getContext()).inflate(R.layout.view_stub_create_story, this, false);
        addView(stubView);
        // The switch-camera control is hidden only on devices with one camera; the flash and
        // gallery controls are always hidden on the stub.
        if (!CameraHolder.getInstance().hasMultipleCameras()) {
            stubView.findViewById(R.id.iv_switch_camera).setVisibility(INVISIBLE);
        }
        stubView.findViewById(R.id.iv_flash).setVisibility(INVISIBLE);
        stubView.findViewById(R.id.iv_gallery_thumbnail_container).setVisibility(INVISIBLE);

        MaskManager.getInstance();
        if (!MaskManager.isSupported()) {
            stubView.findViewById(R.id.fl_mask_button_container).setVisibility(INVISIBLE);
        }
    }

    public final boolean canCloseEditor() {
        // Closing is allowed when no editor is open, or when the editor is on its camera screen,
        // not recording and idle.
        return editor == null || ((editor.isCameraScreen()) && !editor.isRecording() && editor.isIdle());
    }

    public final void openEditor(String path) {
        // Repeated calls while an editor exists do nothing. Capture is marked active before the
        // editor is built, and the editor is resumed only after it replaces the stub in the view
        // tree.
        if (editor == null) {
            MediaFocusManager.setCaptureActive(true, true);
            editor = new StoryCreateView(getContext(), true, null, null, listener, 0L, path, false, 0, null, -1, "");
            removeAllViews();
            addView(editor);
            editor.onScreenResumed();
        }
    }

    public final void closeEditor() {
        // Teardown runs in this order: capture off, back-swipe, pause, destroy, then the view is
        // detached and the field cleared so later forwarding calls become no-ops.
        if (editor != null) {
            MediaFocusManager.setCaptureActive(false, false);
            editor.onGoBackSwipe();
            editor.onScreenPaused();
            editor.onScreenDestroyed();
            removeAllViews();
            editor = null;
        }

        // The parent check keeps the stub from being added twice when closeEditor runs with no
        // editor open, since adding a view that already has a parent throws.
        if (stubView.getParent() == null) {
            addView(stubView);
        }
    }


    public final void onPermissionsGranted(int requestCode, List<String> perms) {
        if (editor != null) {
            editor.onPermissionsGranted(requestCode, perms);
        }
    }


    public final void onPermissionsDenied(int requestCode, List<String> perms) {
        if (editor != null) {
            editor.onPermissionsDenied(requestCode, perms);
        }
    }

    public final void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (editor != null) {
            editor.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public final void resumeEditor() {
        if (editor != null) {
            editor.onScreenResumed();
        }
    }

    public final void pauseEditor() {
        if (editor != null) {
            editor.onScreenPaused();
        }
    }

    public final void destroyEditor() {
        if (editor != null) {
            editor.onScreenDestroyed();
        }
    }

    public final boolean handleKeyEvent(KeyEvent event) {
        if (editor != null) {
            return editor.handleKeyEvent(event);
        }

        // Without an editor, a menu key release is consumed here and other keys go to the normal
        // dispatch.
        if (StoriesUtils.isMenuKeyRelease(event)) {
            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    public final boolean handleBack() {
        if (editor != null) {
            return editor.handleBack();
        }
        return false;
    }

    public final void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        if (editor != null) {
            editor.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
