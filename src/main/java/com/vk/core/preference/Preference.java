/*
 * Reads and writes values in private SharedPreferences files chosen by name, and in the app's
 * default preferences, all through the application context held by AppContextHolder. Each put,
 * remove and clear opens its own editor and calls apply, so the change is seen by later reads at
 * once while the disk write may still be pending. Builder collects typed keys with defaults, and
 * its commit writes only the keys the file does not yet contain, so values already saved are left
 * as they are.
 */
package com.vk.core.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.vk.core.util.AppContextHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Static access to the app's preference files by name, and to the default preferences.
 */
public final class Preference {

    /** The kinds of values a {@link Builder} registers. */
    public enum Type {
        Boolean, Number, String, StringSet, NumberArray
    }

    private Preference() {
    }

    public static SharedPreferences getDefault() {
        return PreferenceManager.getDefaultSharedPreferences(AppContextHolder.appContext);
    }

    /**
     * Every method here goes through this call, so AppContextHolder.appContext must be set before
     * any of them runs; MODE_PRIVATE limits the file to this app.
     */
    private static SharedPreferences prefs(String name) {
        return AppContextHolder.appContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static long getLong(String name, String key) {
        return getLong(name, key, 0);
    }

    public static long getLong(String name, String key, long def) {
        return prefs(name).getLong(key, def);
    }

    public static void putLong(String name, String key, long value) {
        prefs(name).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(String name, String key) {
        return getBoolean(name, key, false);
    }

    public static boolean getBoolean(String name, String key, boolean def) {
        return prefs(name).getBoolean(key, def);
    }

    public static void putBoolean(String name, String key, boolean value) {
        prefs(name).edit().putBoolean(key, value).apply();
    }

    public static String getString(String name, String key) {
        // A missing key gives the empty string, not null; the three-argument form can still return
        // null when null is passed as the default.
        return getString(name, key, "");
    }

    public static String getString(String name, String key, String def) {
        return prefs(name).getString(key, def);
    }

    public static void putString(String name, String key, String value) {
        prefs(name).edit().putString(key, value).apply();
    }

    public static boolean contains(String name, String key) {
        return prefs(name).contains(key);
    }

    public static void remove(String name, String key) {
        prefs(name).edit().remove(key).apply();
    }

    public static void clear(String name) {
        prefs(name).edit().clear().apply();
    }

    /** Registers keys with their defaults: commit() writes each default that has no value yet. */
    public static final class Builder {
        private final String name;
        /**
         * Each entry is {Type, key, default} in the order added; nothing touches the file until
         * commit.
         */
        private final List<Object[]> entries = new ArrayList<>();

        public Builder(String name) {
            this.name = name;
        }

        /**
         * Duplicate keys are not merged: if the key is absent, both are put into the same editor
         * and the later put is the one applied.
         */
        public Builder add(Type type, String key, Object def) {
            entries.add(new Object[]{type, key, def});
            return this;
        }

        @SuppressWarnings("unchecked")
        public void commit() {
            SharedPreferences prefs = prefs(name);
            SharedPreferences.Editor editor = prefs.edit();
            for (Object[] e : entries) {
                String key = (String) e[1];
                // The check reads the saved file, not the pending editor, and skips a present key
                // whatever type its value has.
                if (prefs.contains(key)) {
                    continue;
                }
                Object def = e[2];
                // The case number comes from a lookup array indexed by the type's ordinal and
                // decides how the default is cast. A default of another class throws
                // ClassCastException here, before apply, so nothing from this commit is written.
                switch (PreferenceTypeMapping.$EnumSwitchMapping$0[((Type) e[0]).ordinal()]) {
                    case 1:
                        editor.putBoolean(key, (java.lang.Boolean) def);
                        break;
                    case 2:
                        editor.putLong(key, ((Number) def).longValue());
                        break;
                    case 3:
                        editor.putString(key, (java.lang.String) def);
                        break;
                    case 4:
                        editor.putStringSet(key, (Set<java.lang.String>) def);
                        break;
                    case 5:
                        // Stored as text through String.valueOf, so a null default is saved as the
                        // four characters "null".
                        editor.putString(key, java.lang.String.valueOf(def));
                        break;
                    default:
                        break;
                }
            }
            // All defaults are written by one apply, after the loop.
            editor.apply();
        }
    }
}
