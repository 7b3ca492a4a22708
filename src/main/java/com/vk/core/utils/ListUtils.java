package com.vk.core.utils;

import android.text.TextUtils;

import java.util.List;

/**
 * Lists as the API takes them: values joined with commas ("1,2,3"); null or empty gives "".
 */
public final class ListUtils {
    private ListUtils() {
    }

    public static String joinStrings(List<String> values) {
        return values == null ? "" : TextUtils.join(",", values);
    }

    public static String joinIntegers(List<Integer> values) {
        return values == null ? "" : TextUtils.join(",", values);
    }
}
