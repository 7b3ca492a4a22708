/*
 * Matches a non-null profile whose uid equals the given id, and is used to find rows to update on
 * a status broadcast.
 */
package com.vk.friends

import com.vk.lists.ListUtils

import sova.x.RequestUserProfile

internal class ProfileIdFilter(private val userId: Int) : ListUtils.Predicate2<RequestUserProfile> {
    override fun test(t: RequestUserProfile?): Boolean {
        return t != null && t.uid == userId
    }
}
