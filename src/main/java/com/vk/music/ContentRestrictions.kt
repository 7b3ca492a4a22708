package com.vk.music

/**
 * Playback restriction codes of an audio; 0 means none.
 */
object ContentRestrictions {
    const val NONE = 0

    @JvmStatic
    fun describe(restriction: Int): String = if (restriction == NONE) "NONE" else "RESTRICTED($restriction)"
}
