/*
 * Keeps a copy-on-write list of (type, id, listener) entries and calls the matching listeners
 * synchronously on the main thread, hopping there through a main-looper handler when posted from
 * another thread. Subscribing without an id stores ANY_ID, which matches every posted id, while
 * posts without an id carry 0. The same listener can hold several entries, one per type and id.
 */
package com.vk.attachpicker.events;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Numbered events for listeners on the main thread. A listener subscribed with an id hears only
 * the events posted with that id; one subscribed without hears every event of its type.
 */
public class EventBus {

    /**
     * A subscription made with this id explicitly behaves exactly like one made without an id.
     */
    private static final int ANY_ID = Integer.MIN_VALUE;
    private static EventBus instance;

    /**
     * Copy-on-write lets a listener subscribe or unregister while deliver is looping; that loop
     * keeps seeing the list as it was when it began.
     */
    private final List<Entry> entries = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private static final class Entry {
        final int type;
        final int id;
        final EventListener listener;

        Entry(int type, int id, EventListener listener) {
            this.type = type;
            this.id = id;
            this.listener = listener;
        }
    }

    /**
     * Synchronized so that threads racing on the first call share one instance.
     */
    public static synchronized EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    public void register(int type, EventListener listener) {
        subscribe(type, ANY_ID, listener);
    }

    public void subscribe(int type, EventListener listener) {
        subscribe(type, ANY_ID, listener);
    }

    public void subscribe(int type, int id, EventListener listener) {
        for (Entry e : entries) {
            // Listeners are compared by identity; an exact duplicate is dropped, but the same
            // listener under another id adds a second entry.
            if (e.type == type && e.id == id && e.listener == listener) return;
        }
        entries.add(new Entry(type, id, listener));
    }

    /** Removes the listener from every type it was registered for. */
    public void unregister(EventListener listener) {
        List<Entry> gone = new ArrayList<>();
        for (Entry e : entries) {
            if (e.listener == listener) gone.add(e);
        }
        // Removing in one call copies the backing array once rather than once per entry.
        entries.removeAll(gone);
    }

    public void unsubscribe(EventListener listener) {
        unregister(listener);
    }

    public void post(int type) {
        post(type, 0, null);
    }

    public void post(int type, Object data) {
        post(type, 0, data);
    }

    public void post(final int type, final int id, final Object data) {
        // On the main thread listeners run before post returns; from elsewhere they run later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(type, id, data);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(type, id, data);
                }
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void deliver(int type, int id, Object data) {
        for (Entry e : entries) {
            // An entry (3, id 7) hears post(3, 7, x) but not post(3, x), which carries id 0; a
            // listener held under both ANY_ID and 7 is called twice.
            if (e.type == type && (e.id == ANY_ID || e.id == id)) {
                e.listener.onEvent(type, id, data);
            }
        }
    }
}
