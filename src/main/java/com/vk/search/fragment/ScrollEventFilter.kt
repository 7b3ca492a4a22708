package com.vk.search.fragment

import io.reactivex.functions.Predicate

/**
 * Lets only ScrollEvent through from the shared RxBus stream.
 */
internal object ScrollEventFilter : Predicate<Any> {
    override fun test(e: Any): Boolean {
        return e is RestoreSearchFragment.ScrollEvent
    }
}
