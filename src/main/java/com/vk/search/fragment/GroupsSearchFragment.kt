/*
 * Runs group search pages with GroupsSearchParams. loadNext turns the current query, page size,
 * offset and params into a SearchGroups request. While the fragment exists, it listens on the
 * event bus for SearchParamsEvent, copies the new params into its own instance and refreshes the
 * status text. When the event asks for it, it also resets the adapter and reloads the paginator.
 */
package com.vk.search.fragment

import android.os.Bundle
import com.vk.api.search.SearchGroups
import com.vk.common.base.Measurable
import com.vk.lists.Paginator
import com.vk.rxbinding.EventBus
import com.vk.search.GroupsSearchParams
import com.vk.search.SearchParams
import com.vk.search.view.SearchEvents
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Predicate
import sova.x.data.VKList

class GroupsSearchFragment: ParameterizedSearchFragment<GroupsSearchParams> {
    constructor(): super()
    constructor(params: GroupsSearchParams?): super() {
        // Copies the given values into this fragment's own params object.
        this.params.copyFrom(params)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val disposable = EventBus.instance.observe()
                .filter(GroupsItemFilter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { searchParamsEvent ->
                    val params = this.params
                    val event = searchParamsEvent as SearchEvents.SearchParamsEvent
                    params.copyFrom(event.params)
                    updateStatus(params.describe(), params.isEmpty())
                    // Without isReloadNeeded, only the status text changes and the loaded results
                    // stay.
                    if (event.isReloadNeeded) {
                        getAdapter().onRetry()
                        // listPresenter is null until the first view is set up, so no reload
                        // happens before then.
                        getListPresenter()?.reload()
                    }
                }

        disposable.disposeOnDestroy()
    }

    override fun loadNext(offset: Int, pageLoader: Paginator): Observable<VKList<Measurable>> {
        return SearchGroups(getSearchQuery(), pageLoader.pageSize,
                offset, params).toObservable()
    }

    override fun createHeaderData(): Any = SearchEvents.SearchParamsEvent(params, true)

    object GroupsItemFilter : Predicate<Any> {
        override fun test(any: Any): Boolean {
            // Only SearchParamsEvent passes, which lets the subscriber cast each event without a
            // check.
            return any is SearchEvents.SearchParamsEvent
        }
    }

    override fun createParams(): GroupsSearchParams = GroupsSearchParams()
}
