/*
 * An EventListener under another name; it adds no methods.
 */
package com.vk.attachpicker.events;

public interface EventListener2<T> extends EventListener<T> {
}
