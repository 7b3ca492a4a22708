/*
 * Passes only PeopleSearchView.ParamsState events; the fragment's onCreate bus subscription
 * filters with it.
 */
package com.vk.search.fragment

import com.vk.search.view.PeopleSearchView

import io.reactivex.functions.Predicate

internal object ParamsEventFilterReset : Predicate<Any> {
    override fun test(e: Any): Boolean {
        return e is PeopleSearchView.ParamsState
    }
}
