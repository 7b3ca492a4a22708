package com.vk.attachpicker;

import android.content.Context;
import android.view.ViewGroup;

/**
 * A screen shown inside the attach picker that brings its own toolbar for the picker to show.
 */
public interface ToolbarProvider {
    ViewGroup getToolbar(Context context);
}
