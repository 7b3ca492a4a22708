/*
 * Plain class, not a data class, so two events with equal payloads are still unequal; the
 * JSONObject payload may be null.
 */
package com.vk.im.engine.models.attachments

import org.json.JSONObject

class VoipSignalingLpEvent(val payload: JSONObject?) : VoipEvent {
    override fun toString(): String {
        return "VoipSignalingEvent(payload=$payload)"
    }
}
