/*
 * Describes a story author as either the signed-in user, taken from session settings, or a group.
 * Equality and hashing use all three fields.
 */
package com.vk.stories.authors

import com.vk.common.base.Measurable
import sova.api.Group
import sova.x.auth.AuthSession

class AuthorItem(val groupId: Int, val imageUrl: String?, val authorName: String?) : Measurable() {

    companion object Factory {

        /**
         * Uses groupId 0 to mark the current user, which hasGroup reads back as false.
         */
        fun forCurrentUser(): AuthorItem {
            val settings = AuthSession.getSettings()
            return AuthorItem(0, settings.photo, settings.name)
        }

        fun fromGroup(group: Group): AuthorItem {
            return AuthorItem(group.id, group.photo, group.name)
        }
    }

    /**
     * This size of 1 is also the view type that AuthorsAdapter maps to AuthorHolder.
     */
    override fun getSize(): Int = 1
    fun hasGroup(): Boolean = groupId != 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AuthorItem) return false

        if (groupId != other.groupId) return false
        if (imageUrl != other.imageUrl) return false
        if (authorName != other.authorName) return false

        return true
    }

    /**
     * A null string hashes as 0. For example, groupId 5 with both strings null gives 5·31·31 =
     * 4805.
     */
    override fun hashCode(): Int {
        var result = groupId
        result = 31 * result + (imageUrl?.hashCode() ?: 0)
        result = 31 * result + (authorName?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "AuthorItem(groupId=$groupId, imageUrl=$imageUrl, authorName=$authorName)"
    }
}
