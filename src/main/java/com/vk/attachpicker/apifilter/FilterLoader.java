package com.vk.attachpicker.apifilter;

import android.content.Context;
import android.text.TextUtils;

import com.vk.attachpicker.UiThread2;

/**
 * Finds a filter's lookup image among the app's resources by name.
 */
public final class FilterLoader {

    private FilterLoader() {
    }

    /** The id of the drawable (or, raw, the raw resource) of that name; defaultId when there is none. */
    public static int getResourceId(String name, int defaultId, boolean raw) {
        if (TextUtils.isEmpty(name)) {
            return defaultId;
        }
        Context context = UiThread2.getContext();
        int id = context.getResources().getIdentifier(name, raw ? "raw" : "drawable", context.getPackageName());
        return id != 0 ? id : defaultId;
    }
}
