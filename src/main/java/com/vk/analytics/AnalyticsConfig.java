package com.vk.analytics;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration values by key (e.g. "config_offscreen_render_min_api"); a key without a value gives the
 * caller's default. The config that {@link AnalyticsManager} was started with is the instance.
 */
public class AnalyticsConfig {

    private static volatile AnalyticsConfig instance = new AnalyticsConfig();

    private final Map<String, String> values = new ConcurrentHashMap<>();

    public static AnalyticsConfig getInstance() {
        return instance;
    }

    static void setInstance(AnalyticsConfig config) {
        instance = config;
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key, String def) {
        String v = values.get(key);
        return v != null ? v : def;
    }

    public int getInt(String key, int def) {
        try {
            String v = values.get(key);
            return v != null ? Integer.parseInt(v) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public boolean getBoolean(String key, boolean def) {
        String v = values.get(key);
        return v != null ? Boolean.parseBoolean(v) : def;
    }
}
