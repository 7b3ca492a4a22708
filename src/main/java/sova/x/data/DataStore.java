package sova.x.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.vk.core.util.AppContextHolder;
import com.vk.imageloader.CacheCleaner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network timings: every image fetch (the image loader reports to it) and, each minute, a ping of the
 * address that account.getPingUrl names. flush() reports what was gathered as a stats event and starts
 * over.
 */
public final class DataStore implements CacheCleaner.FetchListener {

    private static final String PREFS = "data_store";
    private static final DataStore instance = new DataStore();

    private final OkHttpClient client = new OkHttpClient();
    private String pingUrl;
    private String pingKey;
    private int fetches;
    private int failures;
    private long fetchMs;
    private long bytes;

    public static DataStore getInstance() {
        return instance;
    }

    /** Reads the ping address stored by the last run. */
    public synchronized void load() {
        SharedPreferences p = prefs();
        if (p == null) return;
        pingUrl = p.getString("ping_url", null);
        pingKey = p.getString("ping_key", null);
    }

    public synchronized void update(String url, String key) {
        pingUrl = url;
        pingKey = key;
        SharedPreferences p = prefs();
        if (p != null) p.edit().putString("ping_url", url).putString("ping_key", key).apply();
    }

    public synchronized void clear() {
        update(null, null);
    }

    @Override
    public synchronized void onSuccess(String url, int qTime, int fTime, int size, boolean large, String frontendHeader) {
        fetches++;
        fetchMs += qTime;
        bytes += size;
    }

    @Override
    public synchronized void onFailure(String url, int qTime, int fTime, int code, Exception e, boolean httpStatus, boolean large) {
        failures++;
    }

    /**
     * Pings the address (on the calling thread) and reports the ping time and the image fetches since
     * the last flush; nothing is reported when nothing was gathered.
     */
    public void flush() {
        String url;
        String key;
        synchronized (this) {
            url = pingUrl;
            key = pingKey;
        }
        long pingMs = -1;
        if (url != null) {
            long start = SystemClock.elapsedRealtime();
            try (Response r = client.newCall(new Request.Builder().url(url).build()).execute()) {
                if (r.isSuccessful()) pingMs = SystemClock.elapsedRealtime() - start;
            } catch (Exception ignored) {
            }
        }
        int n;
        int failed;
        long ms;
        long size;
        synchronized (this) {
            n = fetches;
            failed = failures;
            ms = fetchMs;
            size = bytes;
            fetches = failures = 0;
            fetchMs = bytes = 0;
        }
        if (n == 0 && failed == 0 && pingMs < 0) return;
        StatsTracker.Event2 e = StatsTracker.event("network_benchmark")
                .put("images", n).put("failed", failed).put("bytes", size)
                .put("avg_ms", n == 0 ? 0 : ms / n);
        if (pingMs >= 0) e.put("ping_key", key).put("ping_ms", pingMs);
        e.send();
    }

    private static SharedPreferences prefs() {
        Context c = AppContextHolder.appContext;
        return c == null ? null : c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
