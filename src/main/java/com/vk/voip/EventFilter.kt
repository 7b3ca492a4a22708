package com.vk.voip

import io.reactivex.functions.Predicate

// Lets through only the events the call screen reacts to
object EventFilter : Predicate<Any> {
    /**
     * Other events posted to the bus never reach the call screen's subscriber, including this
     * screen's own ResumeEvent and VisibilityEvent.
     */
    override fun test(`object`: Any): Boolean {
        return `object` is VoipAppBindingFactory.CallbackProfilePair
                || `object` is VoipViewModel.StateChangeEvent
    }
}

/**
 * Rx Java filter to filter VoIP events
 */
internal object ServiceEventFilter : Predicate<Any> {
    @Throws(Exception::class)
    override fun test(t: Any): Boolean {
        // Only these four event types reach VoipService.handleEvent; add any new ones here too.
        return t is VoipViewModel.StateChangeEvent
                || t is VoipViewModel.UpdateEvent
                || t is VoipCallActivity.VisibilityEvent
                || t is VoipCallActivity.CallEndedEvent
    }
}
