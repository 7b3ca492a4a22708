package com.vk.attachpicker.gl;

import com.vk.attachpicker.gl.filter.FilterSettings;

/** Hands the filter preview the filters it shows now. */
public interface FilterProvider {
    FilterSettings getFilter();
}
