package com.vk.music.events;

/**
 * An event sent through {@link EventBus}; listeners register for its class.
 */
public interface Event2 {
}
