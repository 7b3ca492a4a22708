/*
 * Keeps a tag and a start time taken from SystemClock.elapsedRealtime, which keeps counting
 * through deep sleep.
 */
package com.vk.core.util;

import android.os.SystemClock;

import java.util.HashMap;

public final class TimeLogger {
    private final HashMap<String, Long> laps = new HashMap<String, Long>();
    private final String tag;
    private long startTime;

    private TimeLogger(String tag) {
        this.tag = tag;
    }

    public TimeLogger() {
        this("TimeLogger");
    }

    /**
     * Records the current moment and returns this for chaining.
     */
    public TimeLogger start() {
        startTime = SystemClock.elapsedRealtime();
        return this;
    }
}
