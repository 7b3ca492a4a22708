/*
 * Popup state after dismissal; StateMachine lets it move only to HiddenState.
 */
package com.vk.music.headset.notification

internal object DismissedState : HeadsetState() {

    override val nextStates: Set<HeadsetState> = setOf(HiddenState)
}
