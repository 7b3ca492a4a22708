package com.vk.servertime;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The server time follows the last time the server reported, kept as an offset to the device clock. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerTimeProviderTest {

    @Test
    public void serverTimeFollowsTheReportedTime() {
        Application app = RuntimeEnvironment.getApplication();
        long server = System.currentTimeMillis() - 3_600_000L;
        ServerTimeProvider.INSTANCE.saveTimeDiff(app, server);
        long diff = ServerTimeProvider.getServerTime() - server;
        assertTrue("off by " + diff, diff >= 0 && diff < 5_000);
        // the offset is stored, so it survives the process
        long stored = app.getSharedPreferences("ServerTimeProvider_LIB_TIME_CONFIG", 0)
                .getLong("ServerTimeProvider_KEY_TIME_DIFF", 0);
        assertTrue(stored >= 3_600_000L && stored < 3_605_000L);
    }
}
