/*
 * Looks up, only on the first call, whether any activity answers a speech recognition intent, then
 * caches the answer for every later call.
 */
package sova.app.utils;

import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;

import com.vk.core.util.AppContextHolder;

/**
 * Whether the device has an activity that takes speech input (RecognizerIntent.ACTION_RECOGNIZE_SPEECH).
 */
public final class VoiceSearchUtils {

    private static Boolean available;

    private VoiceSearchUtils() {
    }

    public static boolean isAvailable() {
        // A null application context yields false, and that false is cached like any other result.
        if (available == null) {
            Context context = AppContextHolder.appContext;
            available = context != null && !context.getPackageManager()
                    .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
        }
        return available;
    }
}
