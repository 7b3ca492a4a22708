package com.vk.voip

import io.reactivex.functions.Predicate

/**
 * Rx Java filter to filter VoIP events
 */
internal object EventFilter : Predicate<Any> {
    @Throws(Exception::class)
    override fun test(t: Any): Boolean {
        // Only these four event types reach VoipService.handleEvent; add any new ones here too.
        return t is VoipViewModel.StateChangeEvent
                || t is VoipViewModel.UpdateEvent
                || t is VoipCallActivity.VisibilityEvent
                || t is VoipCallActivity.CallEndedEvent
    }
}
