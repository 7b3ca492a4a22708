/*
 * Fills a new list from Groups.getGroups, but only for offset zero. Any later offset yields an
 * empty list, so the user's groups load as one page.
 */
package com.vk.newsfeed.posting.attachments.mention

import sova.api.Group
import sova.x.data.Groups
import java.util.ArrayList
import java.util.concurrent.Callable

class GroupsLoadCallable(private val offset: Int) : Callable<ArrayList<Group>> {
    override fun call(): ArrayList<Group> {
        val response = ArrayList<Group>()
        if (offset == 0) {
            Groups.getGroups(response)
        }
        return response
    }
}
