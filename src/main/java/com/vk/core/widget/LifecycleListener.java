package com.vk.core.widget;

import android.app.Activity;
import android.content.Intent;

import java.util.UUID;

/**
 * Hears the lifecycle of the activity a {@link LifecycleHandler} is installed in, and the results of
 * the activities it started under its id.
 */
public abstract class LifecycleListener {

    private final String id = UUID.randomUUID().toString();

    /** The id activity results for this listener are routed by. */
    public String getId() {
        return id;
    }

    public String getKey() {
        return id;
    }

    public void onActivityResumed(Activity activity) {
    }

    public void onActivityPaused(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    public void onActivityResult(String intentId, int requestCode, int resultCode, Intent data) {
    }
}
