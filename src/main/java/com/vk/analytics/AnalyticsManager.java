package com.vk.analytics;

import android.app.Application;

/** Starts the app's analytics with its configuration, which {@link AnalyticsConfig#getInstance()} then gives. */
public final class AnalyticsManager {

    private static final AnalyticsManager instance = new AnalyticsManager();

    private Application app;

    public static AnalyticsManager getInstance() {
        return instance;
    }

    public void start(Application app, AnalyticsConfig config) {
        this.app = app;
        AnalyticsConfig.setInstance(config);
    }
}
