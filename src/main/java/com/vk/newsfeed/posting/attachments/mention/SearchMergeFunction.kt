/*
 * Combines local group matches with one page of remote search results and returns the merged page
 * together with the number of local matches. Local matches lead only the first page, and remote
 * groups equal to a local match are dropped.
 */
package com.vk.newsfeed.posting.attachments.mention

import com.vk.common.VkPaginationList
import io.reactivex.functions.Function
import sova.api.Group
import java.util.ArrayList

class SearchMergeFunction(private val existing: ArrayList<Group>, private val offset: Int) : Function<VkPaginationList<Group>, Pair<VkPaginationList<Group>, Int>> {
    override fun apply(response: VkPaginationList<Group>): Pair<VkPaginationList<Group>, Int> {
        val items = ArrayList<Group>(existing.size + response.items.size)
        // Local matches lead the first page; remote results already among them are skipped
        if (offset == 0) items.addAll(existing)
        response.items.forEach { group -> if (!existing.contains(group)) items.add(group) }
        val count = response.count + existing.size
        // The third value is whether remote results remain. With 3 local matches, offset 33, 30
        // returned and a remote total of 100, it computes 30 + 30 < 100, which is true.
        return Pair(VkPaginationList(items, count, Math.max(offset - existing.size, 0) + response.items.size < response.count), existing.size)
    }
}
