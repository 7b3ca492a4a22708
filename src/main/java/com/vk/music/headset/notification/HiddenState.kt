/*
 * Popup hidden; it may move to pending, to shown, or stay hidden.
 */
package com.vk.music.headset.notification

internal object HiddenState : HeadsetState() {

    override val nextStates: Set<HeadsetState> = setOf(PendingState, ShownState, HiddenState)
}
