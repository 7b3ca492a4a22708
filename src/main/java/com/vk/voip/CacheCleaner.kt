package com.vk.voip

/**
 * Cleans a call id received from the engine for display: surrounding blanks and quotes go.
 */
object CacheCleaner {
    fun clean(callId: String): String = callId.trim().trim('"')
}
