/*
 * Popup pending; the only allowed next state is DismissedState.
 */
package com.vk.music.headset.notification

internal object PendingState : HeadsetState() {

    override val nextStates: Set<HeadsetState> = setOf(DismissedState)
}
