package com.vk.im.engine.models.attachments;

/**
 * Marker interface implemented by the *LpEvent models.
 */
public interface LpEvent
{
}
