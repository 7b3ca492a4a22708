package com.vk.camera.focus;

import com.vk.core.util.Screen;

/**
 * Receives focus indicator updates from FocusController. Delayed resets call it from the camera
 * looper thread.
 */
public interface FocusListener {
    /**
     * Focus area size: 72dp converted by Screen
     */
    int FOCUS_AREA_SIZE = Screen.dp(72);

    /**
     * Receives the raw tap coordinates in view space, before any mapping to driver coordinates.
     */
    void onFocusPointChanged(int newX, int newY);

    /**
     * Update autofocus state. Focus is reset, focus areas should be hidden.
     */
    void onFocusReset();

    /**
     * Update autofocus state. Focusing has started or focus areas are set.
     */
    void onFocusStarted();

    /**
     * Update autofocus state. Autofocus succeeded or continuous focus is used.
     */
    void onFocusLocked();

    /**
     * Update autofocus state. Autofocus failed.
     */
    void onFocusFailed();
}
