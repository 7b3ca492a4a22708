/*
 * Lets an activity pass its results to listeners, and only the two listener methods must be
 * implemented. The handler methods forward to those two methods, and the screen and
 * screen-listener methods do nothing by default.
 */
package com.vk.navigation;

/** An activity that hands its activity results on to the listeners added to it. */
public interface ScreenRegistry {
    void addActivityResultListener(ActivityResultListener listener);

    void removeActivityResultListener(ActivityResultListener listener);

    default void addActivityResultHandler(ActivityResultHandler handler) {
        addActivityResultListener(handler);
    }

    default void removeActivityResultHandler(ActivityResultHandler handler) {
        removeActivityResultListener(handler);
    }

    default void addScreenListener(ScreenListener listener) {
    }

    default void removeScreenListener(ScreenListener listener) {
    }

    default void register(NavigationScreen screen) {
    }

    default void unregister(NavigationScreen screen) {
    }
}
