package com.vk.common;

import android.app.Activity;

import com.vk.emoji.EmojiSource;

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

    /**
     * The emoji pictures, once EmojiManager's download cache is ready. No emoji pictures come with
     * the app and nothing names where they would be fetched from, so the source has none and the
     * font draws every emoji.
     */
    public static EmojiSource getEmojiSource() {
        return NO_PICTURES;
    }

    private static final EmojiSource NO_PICTURES = (emoji, size) -> null;

}
