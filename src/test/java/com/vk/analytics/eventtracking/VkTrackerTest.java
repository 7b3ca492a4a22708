/*
 * Tests how VkTracker hands events and errors to listeners added with addTracker. Two recording
 * listeners store the names of the events they receive. The first test routes an event by a
 * tracker name and checks which listener got it. The second starts the tracker with a user-id
 * bundle and sends a once-only event twice. It polls the main looper between sends and does not
 * assume events arrive before trackEvent returns.
 */
package com.vk.analytics.eventtracking;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Events reach the added trackers; an event sent once per user reaches them only the first time; an
 * event addressed to named trackers reaches only those.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class VkTrackerTest {

    /**
     * Names go into a CopyOnWriteArrayList because the polling loop reads the list while events
     * may be added from another thread. start invokes its callback at once, so starting is not
     * held up by this listener.
     */
    static final class Recorder implements AnalyticsListener {
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * A plain list: it is read only after logException has returned on the test thread.
         */
        final List<Throwable> errors = new ArrayList<>();

        @Override public String getTrackerName() { return "recorder"; }
        @Override public void start(Application application, Bundle bundle, Function0<Unit> callback) { callback.invoke(); }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void restoreState(Bundle savedInstanceState) { }
        @Override public void trackEvent(Event event) { events.add(event.getName()); }
        @Override public void logError(Throwable throwable) { errors.add(throwable); }
        @Override public void setSessionTimeout(int sessionTimeout) { }
        @Override public void setUploadInterval(int uploadInterval) { }
        @Override public void flush() { }
    }

    /** A second kind of tracker: only its class name differs from Recorder's. */
    static final class StatlogTracker extends Recorder2 {
    }

    /**
     * The same recorder without error capture. StatlogTracker subclasses it, giving a listener
     * whose class name is "StatlogTracker" while getTrackerName still returns "recorder2".
     */
    static class Recorder2 implements AnalyticsListener {
        final List<String> events = new CopyOnWriteArrayList<>();

        @Override public String getTrackerName() { return "recorder2"; }
        @Override public void start(Application application, Bundle bundle, Function0<Unit> callback) { callback.invoke(); }
        @Override public void onActivityResumed(Activity activity) { }
        @Override public void onActivityPaused(Activity activity) { }
        @Override public void restoreState(Bundle savedInstanceState) { }
        @Override public void trackEvent(Event event) { events.add(event.getName()); }
        @Override public void logError(Throwable throwable) { }
        @Override public void setSessionTimeout(int sessionTimeout) { }
        @Override public void setUploadInterval(int uploadInterval) { }
        @Override public void flush() { }
    }

    @Test
    public void eventForNamedTrackersReachesOnlyThem() {
        Recorder recorder = new Recorder();
        StatlogTracker statlog = new StatlogTracker();
        VkTracker.addTracker(recorder);
        VkTracker.addTracker(statlog);

        // Routed by the name "StatlogTracker", which matches statlog's class name and neither
        // getTrackerName value; recorder is expected never to see PICKED.
        VkTracker.INSTANCE.trackEvent(Event.builder().name("PICKED")
                .setTrackers(java.util.Collections.singletonList("StatlogTracker")).build());
        VkTracker.INSTANCE.trackEvent(Event.builder().name("ALL").build());

        // Asserted with no waiting, so this test requires both events to reach the listeners
        // before trackEvent returns.
        assertEquals(java.util.Arrays.asList("PICKED", "ALL"), statlog.events);
        assertEquals(java.util.Collections.singletonList("ALL"), recorder.events);
    }

    /**
     * Polls up to 200 times at 10 ms, about two seconds, running pending main-looper tasks on each
     * pass. It returns once the list holds n names or time runs out; it never fails by itself, the
     * assertions after it do.
     */
    private static void waitFor(List<String> events, int n) throws InterruptedException {
        for (int i = 0; i < 200 && events.size() < n; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void eventsAndErrorsReachTrackersAndOnceEventsAreSentOnce() throws Exception {
        Recorder recorder = new Recorder();
        VkTracker.addTracker(recorder);
        Bundle params = new EventParamsBuilder().withUserId(42).getBundle();
        VkTracker.start(RuntimeEnvironment.getApplication(), params);

        VkTracker.INSTANCE.trackEvent(Event.builder().name("PLAIN").build());
        Event once = Event.builder().name("ONLY_ONCE").setLogType(Event.LogType.ONCE).build();
        VkTracker.INSTANCE.trackEvent(once);
        // Waits until PLAIN and the first ONLY_ONCE have been delivered before the repeat is sent.
        waitFor(recorder.events, 2);
        VkTracker.INSTANCE.trackEvent(once);
        VkTracker.INSTANCE.trackEvent(Event.builder().name("PLAIN").build());
        waitFor(recorder.events, 3);
        // The extra 200 ms gives a second ONLY_ONCE, if it were delivered, time to arrive; the
        // count would then be 4 and the size check would fail.
        Thread.sleep(200);

        assertEquals(3, recorder.events.size());
        assertEquals(1, recorder.events.stream().filter("ONLY_ONCE"::equals).count());

        RuntimeException error = new RuntimeException("x");
        VkTracker.logException(error);
        // The error is read back at once, with no wait, so logException must deliver before it
        // returns.
        assertEquals(error, recorder.errors.get(0));
    }
}
