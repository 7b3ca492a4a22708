/*
 * Keeps one static map from event class to a copy-on-write listener list, guarded by synchronizing
 * on the map. send delivers at once when called on the main thread and otherwise posts delivery to
 * it through a Handler. Delivery looks up the event's exact runtime class, so a listener
 * registered for a supertype or an interface receives nothing.
 */
package com.vk.music.events;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands music events (playlist added, inserted, removed) to the models that registered for their
 * class. Listeners are called on the main thread.
 */
public final class EventBus {

    private static final Map<Class<?>, List<EventListener2<?>>> listeners = new HashMap<>();
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private EventBus() {
    }

    public static <T extends Event2> void register(Class<T> type, EventListener2<? super T> listener) {
        synchronized (listeners) {
            List<EventListener2<?>> list = listeners.get(type);
            if (list == null) {
                list = new CopyOnWriteArrayList<>();
                listeners.put(type, list);
            }
            // A listener already in the list is not added again, so repeated register calls still
            // deliver each event to it once.
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public static <T extends Event2> void unregister(Class<T> type, EventListener2<? super T> listener) {
        synchronized (listeners) {
            List<EventListener2<?>> list = listeners.get(type);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    public static <T extends Event2> void subscribe(Class<T> type, EventListener2<? super T> listener) {
        register(type, listener);
    }

    public static <T extends Event2> void unsubscribe(Class<T> type, EventListener2<? super T> listener) {
        unregister(type, listener);
    }

    public static void send(final Event2 event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver(event);
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliver(event);
                }
            });
        }
    }

    public static void post(Event2 event) {
        send(event);
    }

    @SuppressWarnings("unchecked")
    private static void deliver(Event2 event) {
        List<EventListener2<?>> list;
        synchronized (listeners) {
            list = listeners.get(event.getClass());
        }
        if (list == null) return;
        // The copy-on-write list lets a listener unregister itself or others inside onEvent
        // without breaking this loop; such changes take effect from the next delivery.
        for (EventListener2<?> l : list) {
            ((EventListener2<Event2>) l).onEvent(event);
        }
    }
}
