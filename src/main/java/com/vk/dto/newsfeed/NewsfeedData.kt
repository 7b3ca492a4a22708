/*
 * Holds one page of newsfeed entries together with the cursor for the next page, a list id, a
 * smart-feed switch and the creation time in milliseconds, and passes them through the Serializer
 * stream. serializeTo writes nextFrom, entries, listId, isSmart and createdAt, and CREATOR reads
 * them back in that order. CREATOR passes the stored createdAt, so a restored copy keeps its first
 * time instead of taking the default. Equality and hashing cover all five fields, so two instances
 * built at different moments from the same data are unequal.
 */
package com.vk.dto.newsfeed

import com.vk.core.serialize.Serializer
import com.vk.dto.newsfeed.entries.NewsEntry

class NewsfeedData(
        val nextFrom: String?,
        val entries: List<NewsEntry>?,
        private val listId: Int,
        val isSmart: Boolean,
        val createdAt: Long = System.currentTimeMillis()
) : Serializer.StreamParcelableAdapter() {

    override fun serializeTo(s: Serializer) {
        s.writeString(nextFrom)
        s.writeStreamParcelableList(entries)
        s.writeInt(listId)
        s.writeBoolean(isSmart)
        s.writeLong(createdAt)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NewsfeedData) return false

        if (nextFrom != other.nextFrom) return false
        if (entries != other.entries) return false
        if (listId != other.listId) return false
        if (isSmart != other.isSmart) return false
        if (createdAt != other.createdAt) return false

        return true
    }

    override fun hashCode(): Int {
        var result = nextFrom?.hashCode() ?: 0
        result = 31 * result + (entries?.hashCode() ?: 0)
        result = 31 * result + listId
        result = 31 * result + (if (isSmart) 1 else 0)
        // Long.hashCode folds the high and low 32 bits of the millisecond value into one Int.
        result = 31 * result + createdAt.hashCode()
        return result
    }

    override fun toString(): String {
        return "NewsfeedData(nextFrom=$nextFrom, entries=$entries, listId=$listId, isSmart=$isSmart, createdAt=$createdAt)"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<NewsfeedData> = object : Serializer.Creator<NewsfeedData> {
            override fun createFromSerializer(s: Serializer): NewsfeedData {
                val nextFrom = s.readString()
                val entries = s.readStreamParcelableList<NewsEntry>(NewsEntry::class.java.classLoader)
                val listId = s.readInt()
                val smart = s.readBoolean()
                val createdAt = s.readLong()
                return NewsfeedData(nextFrom, entries, listId, smart, createdAt)
            }

            override fun newArray(size: Int): Array<NewsfeedData?> {
                return arrayOfNulls(size)
            }
        }
    }
}
