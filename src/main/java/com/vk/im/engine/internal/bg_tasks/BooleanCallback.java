/*
 * Receives one boolean result through onResult.
 */
package com.vk.im.engine.internal.bg_tasks;

public interface BooleanCallback {
    public void onResult(boolean value);
}
