/*
 * Immutable long-poll position (ts, pts) with an optional server and key.
 */
package com.vk.im.engine.internal.longpoll

data class LongPollInfo2 @JvmOverloads constructor(
        val ts: Long,
        val pts: Long,
        val server: String = "",
        val key: String = ""
) {

    /**
     * A blank server or key counts as absent.
     */
    fun hasCredentials(): Boolean = server.isNotBlank() && key.isNotBlank()

    override fun toString(): String = "LongPollInfo(ts=$ts, pts=$pts, server=$server, key=$key)"
}
