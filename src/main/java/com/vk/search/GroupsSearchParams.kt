/*
 * Holds the community search filters on top of SearchParams' own and turns them into a short
 * summary; copyFrom, isEmpty and reset each extend the superclass versions with the four fields
 * here.
 */
package com.vk.search

import sova.x.R
import sova.x.VKApplication

/**
 * The community search filter (execute.searchGroups): sort, community type, safe search, upcoming events only.
 */
class GroupsSearchParams : SearchParams() {

    enum class SortType(val apiValue: Int) { DEFAULT(0) }

    enum class CommunityType(val apiValue: String) { ANY(""), GROUP("group"), PAGE("page"), EVENT("event") }

    var sortType: SortType = SortType.DEFAULT
    var communityType: CommunityType = defaultCommunityType
    var safeSearch: Boolean = true
    var futureEvents: Boolean = false

    /** The bottom bar's text: null without a filter, else country, city and community type. */
    fun describe(): String? {
        // An empty filter gives null before anything is joined.
        if (isEmpty()) return null
        val b = Joiner()
        appendTo(b)
        if (communityType != defaultCommunityType) {
            // The label is picked by ordinal, so the string array must list the types in enum
            // order: EVENT, ordinal 3, takes the fourth entry.
            b.appendCapitalized(VKApplication.appContext.resources.getStringArray(R.array.search_community_types)[communityType.ordinal])
        }
        return b.toString()
    }

    fun copy(): GroupsSearchParams {
        val p = GroupsSearchParams()
        p.copyFrom(this)
        return p
    }

    override fun <T : SearchParams?> copyFrom(from: T) {
        super.copyFrom(from)
        // from must be a GroupsSearchParams; any other SearchParams makes this cast throw after
        // super has already copied its part.
        val groupsParams = from as GroupsSearchParams
        sortType = groupsParams.sortType
        communityType = groupsParams.communityType
        safeSearch = groupsParams.safeSearch
        futureEvents = groupsParams.futureEvents
    }

    override fun isEmpty(): Boolean {
        // safeSearch is not checked, so a filter that differs only in safeSearch still counts as
        // empty.
        return super.isEmpty() && sortType == SortType.DEFAULT && communityType == defaultCommunityType && !futureEvents
    }

    override fun reset() {
        super.reset()
        sortType = SortType.DEFAULT
        communityType = defaultCommunityType
        safeSearch = true
        futureEvents = false
    }

    companion object {
        val defaultCommunityType = CommunityType.ANY
    }
}
