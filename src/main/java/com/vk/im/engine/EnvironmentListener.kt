package com.vk.im.engine

/**
 * What the environment tells the engine.
 */
interface EnvironmentListener {
    /** The long poll has no pending work. */
    fun onLongPollIdle()

    /** The long poll stayed idle past its timeout. */
    fun onLongPollIdleTimeout()

    /** The cache is no longer valid (for instance the long poll key was refused). */
    fun onInvalidate()
}
