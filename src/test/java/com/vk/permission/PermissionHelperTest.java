/*
 * Drives PermissionHelper.requestPermissionsWithFragment for RECORD_AUDIO and CAMERA. The grant
 * and deny callbacks append "granted" or "denied " plus the denied list to a per-test call log.
 * When the shadow application already holds both permissions, the request returns true and the
 * grant callback has run before it returns. Otherwise the request returns false, and after the
 * main looper runs, a PermissionFragment under the tag "PermissionFragmentTag" is present. Its
 * onRequestPermissionsResult then decides between the deny callback, which lists only the denied
 * permissions, and the grant callback.
 */
package com.vk.permission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import static org.robolectric.Shadows.shadowOf;

/**
 * A request for held permissions answers at once; one for missing permissions goes through the
 * headless PermissionFragment, whose result reaches the grant or the deny callback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PermissionHelperTest {

    /**
     * The order matters: the result arrays below are positional, so index 1 (CAMERA) is the one
     * denied.
     */
    private final String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
    /**
     * JUnit creates a new instance for each test method, so this log starts empty in every test.
     */
    private final List<String> calls = new ArrayList<>();

    private boolean request(Activity activity) {
        // The callbacks return Unit.INSTANCE because the helper takes Kotlin function types.
        return PermissionHelper.INSTANCE.requestPermissionsWithFragment(activity, perms, sova.x.R.string.permissions_voip, sova.x.R.string.permissions_voip_settings,
                () -> { calls.add("granted"); return Unit.INSTANCE; },
                denied -> { calls.add("denied " + denied); return Unit.INSTANCE; });
    }

    @Test
    public void heldPermissionsAreGrantedAtOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(perms);

        assertTrue(request(activity));
        // The grant callback runs synchronously inside the call, before any looper is idled.
        assertEquals(List.of("granted"), calls);
    }

    @Test
    public void missingPermissionsAreAskedThroughTheFragment() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertFalse(request(activity));
        // The fragment can only be found after the main looper has run, so nothing has been called
        // back yet.
        ShadowLooper.idleMainLooper();
        PermissionFragment fragment = (PermissionFragment) activity.getFragmentManager().findFragmentByTag("PermissionFragmentTag");
        assertEquals(0, calls.size());

        // With results GRANTED and DENIED, only CAMERA is reported, and the grant callback is not
        // called.
        fragment.onRequestPermissionsResult(13, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("denied [" + Manifest.permission.CAMERA + "]"), calls);

        calls.clear();
        // The second request is not followed by a looper run. It is answered through the same
        // fragment instance, which now delivers the new request's callbacks.
        request(activity);
        fragment.onRequestPermissionsResult(13, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(List.of("granted"), calls);
    }
}
