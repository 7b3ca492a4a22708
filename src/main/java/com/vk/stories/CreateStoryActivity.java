/*
 * Full-screen activity that hosts a StoryCreateView for making a story. onCreate reads the launch
 * intent extras and builds the view from them. Lifecycle, permission, key, back and
 * activity-result events are then forwarded to that view, and the view's close callback finishes
 * the activity. A static recipientId holds the intent's recipient between resume and stop.
 */
package com.vk.stories;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.KeyEvent;

import com.vk.dto.stories.model.StoryEntryExtended;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

import sova.x.VKActivity;

public class CreateStoryActivity extends VKActivity implements StoryCreateView.CloseListener, EasyPermissions.PermissionCallbacks {
    private StoryCreateView contentView;
    /**
     * Static, so it can be read without an activity reference; it is set from the intent in each
     * onResume and reset to 0 in onStop.
     */
    public static int recipientId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passing zero for both animation resources turns off the system's open transition for
        // this screen.
        overridePendingTransition(0, 0);

        Intent startIntent = getIntent();

        String openMask = startIntent.getStringExtra("open_mask");
        String prependMask = startIntent.getStringExtra("prepend_mask");
        StoryEntryExtended parentStory = startIntent.getParcelableExtra("parent_story");
        String openFrom = startIntent.getStringExtra("open_from");
        boolean forceFrontCamera = startIntent.getBooleanExtra("force_front_camera", false);
        // This local shadows the static field: onCreate passes it to the view without setting the
        // field, and onResume sets the field.
        int recipientId = startIntent.getIntExtra("recipient_name", 0);
        int storyTarget = startIntent.getIntExtra("story_target", -1);
        String storyTargetName = startIntent.getStringExtra("story_target_name");
        // Falls back to an empty name so that the view gets a non-null string when the extra is
        // absent.
        if (storyTargetName == null) {
            storyTargetName = "";
        }

        contentView = new StoryCreateView(this, false, openMask, parentStory, this, 300L, openFrom, forceFrontCamera, recipientId, prependMask, storyTarget, storyTargetName);
        contentView.setPublishFromId(startIntent.getIntExtra("publish_from_id", 0));
        setContentView(contentView);
    }

    @Override
    public void onResume() {
        super.onResume();
        contentView.onScreenResumed();
        Intent startIntent = getIntent();
        recipientId = startIntent.getIntExtra("recipient_name", 0);
    }

    @Override
    public void onPause() {
        contentView.onScreenPaused();
        super.onPause();
    }


    @Override
    protected void onStop() {
        super.onStop();
        recipientId = 0;
    }

    @Override
    protected void onDestroy() {
        contentView.onScreenDestroyed();
        super.onDestroy();
    }

    @Override
    public final void onClose() {
        finish();
    }

    @Override
    public final void onPermissionsGranted(int requestCode, List<String> perms) {
        contentView.onPermissionsGranted(requestCode, perms);
    }

    @Override
    public final void onPermissionsDenied(int requestCode, List<String> perms) {
        contentView.onPermissionsDenied(requestCode, perms);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        contentView.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The view sees each key first, and only keys it does not consume reach the default
        // dispatch.
        return contentView.handleKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default behaviour of finishing the activity does not run and
        // the view decides what back does.
        contentView.handleBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        contentView.handleActivityResult(requestCode, resultCode, data);
    }
}
