/*
 * Logs how each call ended, along with whether a relay was used. init subscribes to the event bus.
 * onRelayConnected sets the relay flag and reset clears it.
 */
package com.vk.voip

import com.vk.rxbinding.EventBus
import sova.app.utils.L

/**
 * Call statistics: notes whether the connection went through a relay and logs how each call ended.
 */
object VoipStatManager {
    private const val TAG = "VoipStatManager"

    private var relayConnected = false

    fun init() {
        // The filter keeps only state-change events, so the cast in subscribe cannot fail.
        EventBus.instance.observe()
                .filter { it is VoipViewModel.StateChangeEvent }
                .subscribe { onStateChanged(it as VoipViewModel.StateChangeEvent) }
    }

    private fun onStateChanged(event: VoipViewModel.StateChangeEvent) {
        // Only the two end states are logged. The relay flag keeps its value until reset, so reset
        // has to run between calls.
        if (event.state == VoipViewModel.State.FinishedTransient || event.state == VoipViewModel.State.DeclinedTransient) {
            L.info(TAG, "call ended: ${event.state} after ${event.previousState}, busy=${event.busy}, relay=$relayConnected")
        }
    }

    fun onRelayConnected() {
        relayConnected = true
    }

    fun reset() {
        relayConnected = false
    }
}
