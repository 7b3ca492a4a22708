/*
 * Checks that EventBus delivers by exact class: a subscriber to Event gets a plain Event but not a
 * SubEvent or a String, and nothing after its Disposable is disposed.
 */
package sova.x.live.api;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.disposables.Disposable;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventBusTest {

    static class Event {
        final String name;

        Event(String name) {
            this.name = name;
        }
    }

    /**
     * A subclass of Event shows that subscribing to a superclass does not receive subclass posts.
     */
    static final class SubEvent extends Event {
        SubEvent(String name) {
            super(name);
        }
    }

    /** A posted event reaches the subscribers of exactly its class, and none after they dispose. */
    @Test
    public void postReachesSubscribersOfItsClassOnly() {
        final List<String> got = new ArrayList<>();
        Disposable d = EventBus.getInstance().subscribe(Event.class, e -> got.add(e.name));
        EventBus.getInstance().post(new Event("a"));
        EventBus.getInstance().post(new SubEvent("b"));
        EventBus.getInstance().post("c");
        // Disposed before "d" is posted, so "d" tests the unsubscribe.
        d.dispose();
        EventBus.getInstance().post(new Event("d"));
        // A single entry proves that "b", "c" and "d" were all skipped.
        assertEquals(1, got.size());
        assertEquals("a", got.get(0));
    }
}
