package com.vk.search.view

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.Spinner
import com.vk.rxbinding.EventBus
import com.vk.search.SearchParams
import sova.x.R

/**
 * The panel of a search page's parameters (shown in a FadeDialog). It edits [searchParams] (a copy); each change is
 * posted on the EventBus as [createParamsState], so the search page and the search screen take it over.
 * The layout is built when the panel is attached, after the subclass is constructed.
 */
abstract class BaseSearchParamsView(val searchParams: SearchParams, val activity: Activity) : FrameLayout(activity) {

    /** While set, the controls' callbacks leave the parameters alone (set while the controls are bound). */
    var blockChanges = false

    private var built = false
    private var binding = false

    abstract fun getLayoutId(): Int

    abstract fun initViews(view: View)

    abstract fun createParamsState(): Any

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!built) {
            built = true
            initViews(LayoutInflater.from(activity).inflate(getLayoutId(), this, true))
            binding = true
            bindParams(searchParams)
            binding = false
        }
    }

    /** Shows [params] in the controls. */
    open fun bindParams(params: SearchParams) {
        if (params !== searchParams) searchParams.copyFrom(params)
    }

    /** Posts the parameters; not while the panel shows them for the first time. */
    fun notifyChanges() {
        if (!binding) EventBus.instance.post(createParamsState())
    }

    /** Selects [item] in [spinner], the first entry when the spinner does not hold it. */
    fun <T> selectSpinnerItem(spinner: Spinner, item: T) {
        val adapter = spinner.adapter ?: return
        for (i in 0 until adapter.count) {
            if (adapter.getItem(i) == item) {
                spinner.setSelection(i)
                return
            }
        }
        spinner.setSelection(0)
    }

    /** A spinner adapter of plain entries in the search panels' own spinner layouts. */
    class ItemsAdapter<T>(activity: Activity) : ArrayAdapter<T>(activity, R.layout.discover_search_spinner_selected) {
        init {
            setDropDownViewResource(R.layout.discover_search_spinner_dropdown)
        }
    }
}
