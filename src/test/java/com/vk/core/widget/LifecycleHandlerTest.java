/*
 * Robolectric test of LifecycleHandler.forActivity. Two listeners are added to the same activity:
 * a ConfigurationHandler that records orientations and a plain LifecycleListener with nothing
 * overridden. One configuration change must reach only the ConfigurationHandler, exactly once.
 */
package com.vk.core.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A listener that handles configuration changes hears the activity's rotation; a plain one is left alone. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LifecycleHandlerTest {

    @Test
    public void rotationReachesConfigurationHandlers() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // Records each orientation the handler hears; the list's size shows how many times it was
        // called.
        final List<Integer> orientations = new ArrayList<>();
        LifecycleHandler.forActivity(controller.get()).addListener(new ConfigurationHandler() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                orientations.add(newConfig.orientation);
            }
        });
        // Nothing is overridden, so LifecycleListener needs no methods from this listener; it must
        // stay unaffected by the change.
        LifecycleHandler.forActivity(controller.get()).addListener(new LifecycleListener() {
        });

        // Copies the current configuration so that only the orientation differs.
        Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // What the system does for an activity that handles rotation itself (configChanges).
        controller.get().onConfigurationChanged(landscape);

        // Exactly one orientation is recorded.
        assertEquals(1, orientations.size());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, (int) orientations.get(0));
    }
}
