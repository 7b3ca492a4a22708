/*
 * A single getter that hands out a FilterSettings object as getBrush.
 */
package com.vk.attachpicker.gl;

import com.vk.attachpicker.gl.filter.FilterSettings;

public interface BrushProvider {
    FilterSettings getBrush();
}
