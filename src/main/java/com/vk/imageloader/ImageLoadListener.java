package com.vk.imageloader;

/**
 * Listener for image loading events
 */
public interface ImageLoadListener {
    void onSizeChanged(int width, int height);

    void onComplete();
}
