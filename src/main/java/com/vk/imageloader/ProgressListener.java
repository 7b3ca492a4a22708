package com.vk.imageloader;

/**
 * Listener for image progressive loading events
 */
public interface ProgressListener {
    void onProgress(float progress);
}
