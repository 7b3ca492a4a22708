/*
 * Copies the params of each ParamsState event into the fragment's searchParams, then refreshes the
 * search view's params buttons, whose second flag is true only when the params are non-empty.
 */
package com.vk.search.fragment

import com.vk.core.view.ModernSearchView
import com.vk.search.view.PeopleSearchView

import io.reactivex.functions.Consumer

internal class SearchParamsConsumer(private val fragment: RestoreSearchFragment, private val view: ModernSearchView) : Consumer<Any> {

    override fun accept(e: Any) {
        fragment.searchParams.copyFrom((e as PeopleSearchView.ParamsState).params)
        view.setParamsButtonsEnabled(true, !fragment.searchParams.isEmpty())
    }
}
