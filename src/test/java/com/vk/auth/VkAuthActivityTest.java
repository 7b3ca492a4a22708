/*
 * Robolectric test of VkAuthActivity. The activity reads a parameter bundle from
 * "auth_params_extra_key", reports an outcome as a broadcast carrying an int "code", and finishes.
 * Under Robolectric no sign-in app is installed, so setup reports 1. A later RESULT_OK with token
 * data under request code 10485 reports 0. An intent with no parameters reports 2.
 */
package com.vk.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app sign-in: it hands an app's request to the sign-in app and reports the answer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VkAuthActivityTest {

    /**
     * Reads the "code" of the latest broadcast, or -100 if it has none. It throws if nothing was
     * broadcast, since index size - 1 would be -1.
     */
    private static int lastReported(Application app) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getIntExtra("code", -100);
    }

    @Test
    public void withoutTheSignInAppCodeOneIsReportedAndItsTokenIsReportedAsCodeZero() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle params = new Bundle();
        // App id 77 and the "friends" scope form the request that is passed on.
        params.putInt("vk_app_id", 77);
        params.putStringArrayList("vk_app_scope", new ArrayList<>(Arrays.asList("friends")));
        Intent intent = new Intent(app, VkAuthActivity.class).putExtra("auth_params_extra_key", params);
        ActivityController<VkAuthActivity> c = Robolectric.buildActivity(VkAuthActivity.class, intent).setup();
        assertEquals(1, lastReported(app));
        assertTrue(c.get().isFinishing());

        // The token data is a query-style string with access_token and user_id. Handing it back as
        // a result turns the report into code 0.
        c.get().onActivityResult(10485, Activity.RESULT_OK, new Intent().putExtra("extra-token-data", "access_token=t5&user_id=5"));
        assertEquals(0, lastReported(app));
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void noParametersIsReportedAsCodeTwo() {
        Application app = RuntimeEnvironment.getApplication();
        VkAuthActivity a = Robolectric.buildActivity(VkAuthActivity.class, new Intent(app, VkAuthActivity.class)).setup().get();
        assertEquals(2, lastReported(app));
        assertTrue(a.isFinishing());
    }
}
