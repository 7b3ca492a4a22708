/*
 * In-memory store shared through one lazy instance. It keeps lists of live events grouped by
 * string key, plus string values and boolean flags. Every getter tolerates missing keys: event
 * lists are created empty on demand, a missing value reads as an empty string, and a missing flag
 * reads as false.
 */
package sova.x.live.api;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import sova.x.live.api.models.LiveEventModel;

public class LiveEventCache {
    private static volatile LiveEventCache instance;

    public static LiveEventCache getInstance() {
        if (instance == null) {
            synchronized (LiveEventCache.class) {
                if (instance == null) {
                    instance = new LiveEventCache();
                }
            }
        }
        return instance;
    }

    /**
     * Lists are created lazily by getEvents and are never removed from the map.
     */
    private final Map<String, LinkedList<LiveEventModel>> eventsByKey = new HashMap<>();

    private final Map<String, String> stringValues = new HashMap<>();

    private final Map<String, Boolean> flags = new HashMap<>();

    private LiveEventCache() {}

    public final void addEvent(String key, LiveEventModel model) {
        // Appends to the end of the list, so each list keeps its events in insertion order.
        LinkedList<LiveEventModel> events = getEvents(key);
        events.add(model);
    }

    /**
     * An unknown key still gets an empty list registered, because this goes through getEvents.
     * Only the first equal element is removed.
     */
    public final void removeEvent(String key, LiveEventModel model) {
        LinkedList<LiveEventModel> result = getEvents(key);
        result.remove(model);
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by every later
     * reader.
     */
    public final LinkedList<LiveEventModel> getEvents(String key) {
        LinkedList<LiveEventModel> events = eventsByKey.get(key);
        if (events == null) {
            events = new LinkedList<>();
            eventsByKey.put(key, events);
        }
        return events;
    }

    public final void setValue(String key, String value) {
        stringValues.put(key, value);
    }

    public final String getValue(String key) {
        String result = stringValues.get(key);
        // Absent keys, or keys set to null, give "" instead of null.
        return result == null ? "" : result;
    }

    public final void setFlag(String key, Boolean value) {
        flags.put(key, value);
    }

    /**
     * A key that is absent or stored as null counts as not set.
     */
    public final boolean isFlagSet(String key) {
        Boolean aBoolean = flags.get(key);
        if (aBoolean == null) return false;
        else return aBoolean;
    }
}
