/*
 * Popup shown; the only allowed next state is DismissedState.
 */
package com.vk.music.headset.notification

internal object ShownState : HeadsetState() {

    override val nextStates: Set<HeadsetState> = setOf(DismissedState)
}
