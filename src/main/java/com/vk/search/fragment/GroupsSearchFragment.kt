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

class GroupsSearchFragment: ParameterizedSearchFragment {
    constructor(): super()
    /**
     * The given values are copied into the instance built by createParams, not stored as the given
     * object.
     */
    constructor(params: GroupsSearchParams?): super() {
        (getParams() as GroupsSearchParams).copyFrom(params)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Any SearchParamsEvent on the shared bus updates these params. It is handled on the main
        // thread and disposed with the fragment.
        val disposable = EventBus.instance.observe()
                .filter(GroupsItemFilter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { searchParamsEvent ->
                    val params = getParams() as GroupsSearchParams
                    val event = searchParamsEvent as SearchEvents.SearchParamsEvent
                    params.copyFrom(event.searchParams)
                    updateStatus(params.statusTitle, params.statusSubtitle)
                    // The status line is always refreshed, but the list reloads only when the
                    // event asks for it, with the adapter reset first.
                    if (event.isReloadNeeded) {
                        getAdapter().onRetry()
                        getListPresenter()?.refresh()
                    }
                }

        disposeOnDestroy(disposable)
    }

    override fun loadItems(offset: Int, pageLoader: Paginator): Observable<VKList<Measurable>> {
        return SearchGroups(getSearchQuery(), pageLoader.pageSize,
                offset, getParams() as GroupsSearchParams).toObservable()
    }

    /**
     * The header event always carries the reload flag set.
     */
    override fun createHeaderData(): Any = SearchEvents.SearchParamsEvent(getParams() as GroupsSearchParams, true)

    object GroupsItemFilter : Predicate<Any> {
        override fun test(any: Any): Boolean {
            return any is SearchEvents.SearchParamsEvent
        }
    }

    override fun createParams(): SearchParams? = GroupsSearchParams()
}
