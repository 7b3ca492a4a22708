/*
 * Holds one current HeadsetState, starting at DismissedState. transitionTo changes it only along
 * the current state's nextStates, and runIfState runs a block only in a given state; both return
 * whether they acted.
 */
package com.vk.music.headset.notification

internal class StateMachine {

    private var state: HeadsetState = DismissedState

    fun runIfState(state: HeadsetState, r: () -> Unit = {}): Boolean {
        if (state == this.state) {
            r()
            return true
        }
        return false
    }

    // Moves to newState only if the current state allows it
    fun transitionTo(newState: HeadsetState, r: () -> Unit = {}): Boolean {
        if (newState !in state.nextStates) {
            return false
        }
        state = newState
        r()
        return true
    }
}
