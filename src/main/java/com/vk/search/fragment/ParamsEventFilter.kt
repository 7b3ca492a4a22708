/*
 * Rx predicate that passes only bus events that are PeopleSearchView.ParamsState instances.
 */
package com.vk.search.fragment

import com.vk.search.view.PeopleSearchView

import io.reactivex.functions.Predicate

internal object ParamsEventFilter : Predicate<Any> {
    override fun test(e: Any): Boolean {
        return e is PeopleSearchView.ParamsState
    }
}
