/*
 * Robolectric tests of the online daemons against a LocalApiServer that setUp makes fresh for each
 * test and tearDown stops. One test makes the ping URL request fail with an authorization error
 * and checks the delay before the next try. The other runs the service, waits for it to mark the
 * user online, clears the session, destroys the service and counts the offline calls.
 */
package sova.sync.online;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.vk.auth.AuthSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import sova.api.LocalApiServer;
import sova.x.TestViews;
import sova.x.auth.AuthSession;

/**
 * The online service's daemons against a local API that the "apiHost" setting points at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VkOnlineServiceTest {

    /**
     * An API error body with code 5, the authorization failure, which both tests serve in place of
     * a normal answer.
     */
    private static final String REFUSED = "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed\"}}";

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void aFailedPingIsTriedAgainInHalfAMinuteWithNothingThrown() {
        api.answer("/method/account.getPingUrl", REFUSED);
        // The inner task is built on a fresh daemon; after the refused call its nextDelay must be
        // 30000 ms, which is half a minute.
        assertEquals(30000L, new PingUrlDaemon().new PingUrlTask().nextDelay());
        // nothing of the failed call is left for the main thread
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theServiceStoppedAfterTheSignOutMarksOfflineWithNothingThrown() throws Exception {
        // setOnline is answered with success so the service gets past marking the user online, and
        // the root path gets the refusal.
        api.answer("/", REFUSED).answer("/method/account.setOnline", "{\"response\":1}");
        // startCommand(0, 1) passes no flags and start id 1, as for a first start.
        ServiceController<VkOnlineService> service = Robolectric.buildService(VkOnlineService.class).create().startCommand(0, 1);
        // Blocks until the service has posted setOnline, so the sign-out below comes after the
        // service is online.
        api.awaitForms("/method/account.setOnline", false);
        // Gives the service's background work 200 ms past the setOnline request before the session
        // is cleared.
        Thread.sleep(200);
        // Empty settings stand for the sign-out: no user or token is left in the session.
        AuthSession.setSettings(new AuthSettings());
        // the system stops it on the main thread
        service.destroy();
        // Waits for the setOffline form caused by the destroy to reach the server, before checking
        // that it arrived exactly once.
        api.awaitForms("/method/account.setOffline", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, api.forms("/method/account.setOffline").size());
    }
}
