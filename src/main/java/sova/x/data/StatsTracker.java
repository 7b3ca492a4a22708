package sova.x.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.vk.core.util.AppContextHolder;
import com.vk.core.util.Screen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import sova.api.ApiRequest2;
import sova.app.utils.DeviceIdProvider;
import sova.x.NewsEntry;
import sova.x.statistics.StatisticUrl;

/**
 * App statistics: named events with params are collected (event(...).put(...).send()), kept on disk
 * (getStore().commit()) and sent in batches with stats.trackEvents (send()); statistics addresses are
 * called directly (trackUrl / send(url)).
 */
public final class StatsTracker {

    private static final String PREFS = "stats_tracker";
    private static final StatsTracker instance = new StatsTracker();
    private static final ExecutorService urlExecutor = Executors.newSingleThreadExecutor();
    private static OkHttpClient client;

    private final Object lock = new Object();
    /** Events sent since the last flush. */
    private JSONArray pending = new JSONArray();
    private final Store store = new Store();
    private final Config config = new Config();
    private final Events events = new Events();

    private StatsTracker() {
    }

    public static StatsTracker getInstance() {
        return instance;
    }

    public Store getStore() {
        return store;
    }

    public Config getConfig() {
        return config;
    }

    public Events getEvents() {
        return events;
    }

    /** Reads the events left on disk by the last run. */
    public void start() {
        store.load();
    }

    public static Event2 event(String name) {
        return new Event2(name);
    }

    public static Event2 createEvent(String name) {
        return event(name);
    }

    /** Counts a community join with the other events (JoinGroup.create). */
    public static void reportGroupJoin() {
        event("group_join").send();
    }

    /** Counts a subscription to a live author with the other events (a subscribe request is built). */
    public static void onSubscribe() {
        event("subscribe").send();
    }

    /** An action on a post (a click on its link ...), named by the caller. */
    public static void trackPostEvent(NewsEntry entry, String action) {
        event(action).put("post_id", entry.ownerId + "_" + entry.postId).send();
    }

    /** Moves the events sent so far into the store. */
    public static void flush() {
        JSONArray events;
        synchronized (instance.lock) {
            events = instance.pending;
            instance.pending = new JSONArray();
        }
        instance.store.addAll(events);
    }

    /**
     * Sends the stored events in one stats.trackEvents call, on the calling thread; they stay stored
     * when the call fails (the exception goes to the caller).
     */
    public static void send() {
        flush();
        JSONArray events = instance.store.take();
        if (events.length() == 0) return;
        try {
            new ApiRequest2<Object>("stats.trackEvents").param("events", events.toString()).execSync();
        } catch (RuntimeException e) {
            instance.store.addAll(events);
            throw e;
        }
        instance.store.commit();
    }

    /** Calls the address in the background. */
    public static void send(final StatisticUrl url) {
        if (url == null || url.url == null || url.url.length() == 0) return;
        urlExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Response r = client().newCall(new Request.Builder().url(url.url).build()).execute();
                    r.close();
                } catch (Exception ignored) {
                }
            }
        });
    }

    public static void trackUrl(StatisticUrl url) {
        send(url);
    }

    /** The id sent with account.getAwayToken: this device's id. */
    public static String getAwayTokenParam() {
        Context c = AppContextHolder.appContext;
        return c == null ? "" : DeviceIdProvider.getDeviceId(c);
    }

    public static boolean isLargeScreen() {
        return Screen.isLargeScreen();
    }

    private static synchronized OkHttpClient client() {
        if (client == null) client = new OkHttpClient();
        return client;
    }

    public static class Event {
        final String name;
        final JSONObject params = new JSONObject();
        boolean unique;
        boolean important;

        Event(String name) {
            this.name = name;
        }

        public Event put(String key, Object value) {
            try {
                params.put(key, value);
            } catch (JSONException ignored) {
            }
            return this;
        }

        public Event unique() {
            unique = true;
            return this;
        }

        public Event important() {
            important = true;
            return this;
        }

        /** Queues the event; an important one is stored at once. */
        public void send() {
            JSONObject o = new JSONObject();
            try {
                o.put("e", name);
                o.put("ts", System.currentTimeMillis() / 1000);
                if (unique) o.put("unique", 1);
                o.put("params", params);
            } catch (JSONException ignored) {
            }
            synchronized (instance.lock) {
                instance.pending.put(o);
            }
            if (important) {
                flush();
                instance.store.commit();
            }
        }

        public void commit() {
            send();
        }
    }

    public static class Event2 extends Event {
        Event2(String name) {
            super(name);
        }

        @Override
        public Event2 put(String key, Object value) {
            super.put(key, value);
            return this;
        }

        @Override
        public Event2 unique() {
            super.unique();
            return this;
        }

        @Override
        public Event2 important() {
            super.important();
            return this;
        }
    }

    /** Events waiting to be sent, written to SharedPreferences by commit. */
    public static final class Store {
        private JSONArray events = new JSONArray();

        synchronized void addAll(JSONArray more) {
            for (int i = 0; i < more.length(); i++) events.put(more.opt(i));
        }

        synchronized JSONArray take() {
            JSONArray all = events;
            events = new JSONArray();
            return all;
        }

        public synchronized void commit() {
            SharedPreferences p = prefs();
            if (p != null) p.edit().putString("events", events.toString()).apply();
        }

        synchronized void load() {
            SharedPreferences p = prefs();
            if (p == null) return;
            try {
                JSONArray stored = new JSONArray(p.getString("events", "[]"));
                JSONArray merged = new JSONArray();
                for (int i = 0; i < stored.length(); i++) merged.put(stored.opt(i));
                for (int i = 0; i < events.length(); i++) merged.put(events.opt(i));
                events = merged;
            } catch (JSONException ignored) {
            }
        }

        private static SharedPreferences prefs() {
            Context c = AppContextHolder.appContext;
            return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        }
    }

    /** What a list reports of its posts: how long each was seen, and the end of a report. */
    public static final class Events {
        /** The post (ownerId, postId) was seen for time ms in the section's list. */
        public void sendPostEvent(String section, String trackCode, int ownerId, int postId, int time) {
            Event2 e = event("view_post")
                    .put("ref", section)
                    .put("post_id", ownerId + "_" + postId)
                    .put("time", time);
            if (trackCode != null) e.put("track_code", trackCode);
            e.send();
        }

        /** The list has reported all its posts: the events so far are stored until the next send(). */
        public void sendEmpty() {
            flush();
            instance.store.commit();
        }
    }

    public static final class Config {
        public boolean isEnabled() {
            return true;
        }
    }
}
