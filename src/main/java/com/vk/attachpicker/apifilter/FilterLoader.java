package com.vk.attachpicker.apifilter;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.vk.attachpicker.UiThread2;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * Finds a filter's lookup image among the app's resources by name, and loads the kept filter list.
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

    /**
     * The photo filters known to the app: the list kept under the preference "picker_filters" (a JSON
     * array of {id, name, preset: {lut}, v}); empty when none is kept. The editor adds the original.
     */
    public static ArrayList<ApiFilterWrapper> loadFilters() {
        ArrayList<ApiFilterWrapper> filters = new ArrayList<>();
        String json = PreferenceManager.getDefaultSharedPreferences(UiThread2.getContext()).getString("picker_filters", null);
        if (json == null) {
            return filters;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                ApiFilterWrapper filter = new ApiFilterWrapper(array.optJSONObject(i));
                if (FilterLoader.getResourceId(filter.preset.lut, -1, false) > 0) {
                    filters.add(filter);
                }
            }
        } catch (Exception ignored) {
        }
        return filters;
    }
}
