/*
 * Sealed base for popup states; each object lists the states it may move to.
 */
package com.vk.music.headset.notification

internal sealed class HeadsetState {

    abstract val nextStates: Set<HeadsetState>

    override fun toString(): String = this::class.java.simpleName
}
