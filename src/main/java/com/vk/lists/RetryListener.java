/*
 * Declares a single no-argument callback, onRetry, with no result.
 */
package com.vk.lists;

public interface RetryListener {
    public void onRetry();
}
