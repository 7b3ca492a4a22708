package com.vk.attachpicker.apifilter;

import android.preference.PreferenceManager;

import com.vk.attachpicker.UiThread2;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * The photo filters known to the app: the list kept under the preference "picker_filters" (a JSON
 * array of {id, name, preset: {lut}, v}); empty when none is kept. The editor adds the original.
 */
public final class FilterLoader2 {

    private FilterLoader2() {
    }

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
