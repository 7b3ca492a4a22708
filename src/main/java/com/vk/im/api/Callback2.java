/*
 * Callback with a single no-argument method that signals a result.
 */
package com.vk.im.api;

public interface Callback2 {
    void onResult();
}
