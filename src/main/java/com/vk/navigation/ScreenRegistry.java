package com.vk.navigation;

/** An activity that hands its activity results on to the listeners added to it. */
public interface ScreenRegistry {
    void addActivityResultListener(ActivityResultListener listener);

    void removeActivityResultListener(ActivityResultListener listener);
}
