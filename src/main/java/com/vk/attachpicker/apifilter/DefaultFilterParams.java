package com.vk.attachpicker.apifilter;

import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * A filter's preset: the name of its colour lookup image ("lut"); none for the original.
 */
public final class DefaultFilterParams {

    @Nullable
    public final String lut;

    public DefaultFilterParams() {
        this.lut = null;
    }

    public DefaultFilterParams(@Nullable JSONObject json) {
        this.lut = json != null && json.has("lut") ? json.optString("lut") : null;
    }
}
