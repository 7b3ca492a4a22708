/*
 * Binds one spinner to the community type: the spinner position and the enum ordinal map to each
 * other both ways, and a change the user makes is written into searchParams and posted through
 * notifyChanges.
 */
package com.vk.search.view

import android.app.Activity
import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import com.vk.search.GroupsSearchParams
import com.vk.search.SearchParams
import sova.x.R

/**
 * The parameters panel of the communities search page (community type); its changes go out as [SearchParamsEvent].
 */
class SearchEvents(params: GroupsSearchParams, activity: Activity) : BaseSearchParamsView(params, activity) {

    private var typeSpinner: Spinner? = null

    override fun getLayoutId(): Int = R.layout.search_params_groups

    override fun initViews(view: View) {
        val spinner = view.findViewById<Spinner>(R.id.spinner_community_type)
        val adapter = BaseSearchParamsView.ItemsAdapter<String>(activity)
        // Array order must match enum order: position 2 becomes PAGE.
        adapter.addAll(*activity.resources.getStringArray(R.array.search_community_types))
        spinner.adapter = adapter
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, position: Int, id: Long) {
                if (blockChanges) return
                val groupsParams = searchParams as GroupsSearchParams
                val type = GroupsSearchParams.CommunityType.values()[position]
                // bindParams copies the new params before it moves the spinner, so any callback
                // that triggers sees the same type and posts nothing.
                if (type != groupsParams.communityType) {
                    groupsParams.communityType = type
                    notifyChanges()
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }
        typeSpinner = spinner
    }

    override fun bindParams(params: SearchParams) {
        super.bindParams(params)
        // typeSpinner is still null before the panel is attached; then only the copy in super
        // happens.
        typeSpinner?.setSelection((params as GroupsSearchParams).communityType.ordinal)
    }

    /**
     * The event carries the edited searchParams object itself and always asks for a reload.
     */
    override fun createParamsState(): Any = SearchParamsEvent(searchParams as GroupsSearchParams, true)

    /** New community search parameters; [isReloadNeeded]: the results load again. */
    class SearchParamsEvent(val params: GroupsSearchParams, val isReloadNeeded: Boolean)
}
