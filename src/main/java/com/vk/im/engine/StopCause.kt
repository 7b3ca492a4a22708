/*
 * Enumerates stop causes and maps a StartCause to one: PUSH becomes PUSH, and every other cause
 * becomes null.
 */
package com.vk.im.engine

enum class StopCause {
    APP_PAUSE,
    LOGOUT,
    SERVICE_DESTROY,
    PUSH;

    companion object {

        @JvmStatic
        fun fromStartCause(cause: StartCause) = when (cause) {
            StartCause.PUSH -> StopCause.PUSH
            else -> null
        }
    }
}
