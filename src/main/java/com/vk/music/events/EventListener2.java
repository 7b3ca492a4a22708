package com.vk.music.events;

/**
 * Receives the events of the class it was registered for in {@link EventBus}.
 */
public interface EventListener2<T extends Event2> {
    void onEvent(T event);
}
