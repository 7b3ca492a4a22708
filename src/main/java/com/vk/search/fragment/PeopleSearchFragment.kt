/*
 * Specialises the parameterised search for people. Each page is a SearchPeople request built from
 * the current query, page size, offset and params. Header data is a ParamsState that carries the
 * params with notifyChanges set. Parameter changes arrive as ParamsState events on the EventBus;
 * they update the bottom bar and, when flagged, restart the search.
 */
package com.vk.search.fragment

import android.os.Bundle
import com.vk.api.search.SearchPeople
import com.vk.common.base.Measurable
import com.vk.lists.Paginator
import com.vk.rxbinding.EventBus
import com.vk.search.PeopleSearchParams
import com.vk.search.view.PeopleSearchView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.Observable
import sova.x.data.VKList

class PeopleSearchFragment : ParameterizedSearchFragment<PeopleSearchParams> {
    override fun createParams(): PeopleSearchParams {
        return PeopleSearchParams()
    }

    constructor()

    /**
     * The given params are applied through copyFrom after the base class has already created
     * params.
     */
    constructor(sp: PeopleSearchParams) {
        params.copyFrom(sp)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.instance.observe().filter { it is PeopleSearchView.ParamsState }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    val e = it as PeopleSearchView.ParamsState
                    // Handled on the main thread: the bar follows the new params. Only events with
                    // notifyChanges clear the list and reload, so the close button's reset, which
                    // is posted with notifyChanges true, also reruns the search.
                    params.copyFrom(e.params)
                    updateStatus(params.describe(), params.isEmpty())
                    if (e.notifyChanges) {
                        getAdapter().clear()
                        listPresenter?.reload()
                    }
                }.disposeOnDestroy()
    }

    override fun loadNext(offset: Int, paginator: Paginator): Observable<VKList<Measurable>> {
        // The offset comes from the paginator and is 0 for the first page, through loadFirstPage.
        return SearchPeople(searchQuery, paginator.pageSize, offset, params).toObservable()
    }

    override fun createHeaderData(): Any {
        return PeopleSearchView.ParamsState(params, true)
    }
}
