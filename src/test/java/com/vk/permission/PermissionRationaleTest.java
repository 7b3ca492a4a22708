/*
 * Builds a PermissionRationale for CAMERA with request code 13 and a container FrameLayout.
 * onPermissionsDenied must put one LiveView into the container, whose first child shows the
 * permissions_camera message. After the shadow application grants the permission,
 * onPermissionsGranted must empty the container again and run the grant callback.
 */
package com.vk.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import static org.robolectric.Shadows.shadowOf;

/**
 * A denial puts the rationale (its message and a grant button) into the container; a later grant
 * removes it and runs the grant callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PermissionRationaleTest {

    @Test
    public void denialShowsTheRationaleAndAGrantHidesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        String[] perms = {Manifest.permission.CAMERA};
        List<String> granted = new ArrayList<>();
        PermissionRationale rationale = PermissionRationale.Factory.create(activity, null, container,
                sova.x.R.string.permissions_camera, sova.x.R.string.permissions_camera, 13, perms, perms,
                () -> { granted.add("granted"); return Unit.INSTANCE; }, false);

        // A denial is reported under the same code 13 that the rationale was created with.
        rationale.onPermissionsDenied(13, new ArrayList<>(List.of(Manifest.permission.CAMERA)));

        assertEquals(1, container.getChildCount());
        LiveView view = (LiveView) container.getChildAt(0);
        // The LiveView's first child is the TextView holding the rationale message.
        assertEquals(activity.getString(sova.x.R.string.permissions_camera), ((TextView) view.getChildAt(0)).getText().toString());

        // The permission is granted in the shadow application before the callback, so the app
        // really holds it when the rationale reacts.
        shadowOf(activity.getApplication()).grantPermissions(perms);
        rationale.onPermissionsGranted(13, new ArrayList<>(List.of(Manifest.permission.CAMERA)));

        // An empty container shows that the grant removed the rationale view, not just hid it.
        assertEquals(0, container.getChildCount());
        assertTrue(granted.contains("granted"));
    }
}
