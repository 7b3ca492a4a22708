package com.vk.attachpicker.events;

/**
 * Receives the events of the types it was registered for in an {@link EventBus}: the type, the id
 * given when posting (0 if none) and the posted data.
 */
public interface EventListener<T> {
    void onEvent(int eventType, int eventId, T data);
}
