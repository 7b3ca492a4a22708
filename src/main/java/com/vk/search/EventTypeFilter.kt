/*
 * Event-bus predicate that accepts only FadeDialog.Marker instances, which FadeDialog uses to
 * dismiss itself.
 */
package com.vk.search

import io.reactivex.functions.Predicate

internal object EventTypeFilter : Predicate<Any> {

    override fun test(event: Any): Boolean {
        return event is FadeDialog.Marker
    }

}
