/*
 * Turns location off in the secure settings. It then checks that LocationRx reports location as
 * disabled, and that the last-known-location stream emits exactly one value, the shared empty
 * location, and then completes.
 */
package com.vk.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.location.Location;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import io.reactivex.observers.TestObserver;

/** With location off, no provider is asked and the last known location comes as the empty location. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LocationRxTest {

    @Test
    public void locationOffGivesTheEmptyLocation() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The mode is written to Robolectric's secure settings store, where the code under test
        // can read it through the context's content resolver.
        Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);

        assertFalse(LocationRx.isLocationEnabled(context));
        TestObserver<Location> observer = LocationRx.getLastKnownLocationRx(context).test();
        // Polls at most 200 rounds of 10 ms and idles the main looper each round, since completion
        // may need posted main-thread work as well as time.
        for (int i = 0; i < 200 && observer.completions() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        assertEquals(1, observer.valueCount());
        // assertSame: the value must be the very instance getEmptyLocation returns, not merely an
        // equal Location.
        assertSame(LocationRx.getEmptyLocation(), observer.values().get(0));
        observer.assertComplete();
    }
}
