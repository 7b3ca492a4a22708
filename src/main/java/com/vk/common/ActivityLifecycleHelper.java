package com.vk.common;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Follows which of the app's activities is in front: every activity reports its onResume and
 * onPause here.
 */
public final class ActivityLifecycleHelper {

    public static final ActivityLifecycleHelper instance = new ActivityLifecycleHelper();

    private WeakReference<Activity> current = new WeakReference<>(null);

    private ActivityLifecycleHelper() {
    }

    public void onResume(Activity activity) {
        current = new WeakReference<>(activity);
    }

    public void onPause() {
        current = new WeakReference<>(null);
    }

    /** The resumed activity, or null while none of the app's activities is in front. */
    public Activity getCurrentActivity() {
        return current.get();
    }

}
