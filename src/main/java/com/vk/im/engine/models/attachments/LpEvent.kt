/*
 * Marker interface with no members; every event type here implements it, directly or through
 * VoipEvent.
 */
package com.vk.im.engine.models.attachments

interface LpEvent
