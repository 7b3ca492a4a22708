/*
 * Sub-marker of LpEvent; VoipSignalingLpEvent is the only implementation shown.
 */
package com.vk.im.engine.models.attachments

interface VoipEvent : LpEvent
