/*
 * Robolectric test of the error path of the callback made for a wall link. It feeds an
 * access-denied API error into the callback, drains the main looper, then reads the latest toast
 * and the next started activity.
 */
package sova.app.utils;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sova.api.APIException;
import sova.x.R;
import sova.x.VKApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LinkUtilsTest {

    /** A link request the API refuses (access denied, code 15) says so and does not open the link. */
    @Test
    public void accessDeniedShowsTheAccessErrorAndOpensNothing() {
        Application app = RuntimeEnvironment.getApplication();
        VKApplication.appContext = app;
        LinkUtils.createLinkCallback(app, "https://vk.com/wall-1_11").onError(new APIException(15, "Access denied"));
        // Runs any work the error handler posted to the main thread, so the toast exists before
        // its text is read.
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.access_error), ShadowToast.getTextOfLatestToast());
        // A null next started activity shows that the refused link was not opened in any screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
