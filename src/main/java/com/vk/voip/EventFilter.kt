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
