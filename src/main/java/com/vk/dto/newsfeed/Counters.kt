/*
 * Holds four mutable engagement counts and passes them through the Serializer stream as four ints.
 * The reader hands the ints to the constructor by position, so swapping two writes in serializeTo
 * would silently swap those counts. Equality and hashing cover all four values, so changing a
 * counter on an instance kept in a hash set changes its hash.
 */
package com.vk.dto.newsfeed

import com.vk.core.serialize.Serializer

class Counters : Serializer.StreamParcelableAdapter {

    var likes: Int = 0
    var reposts: Int = 0
    var views: Int = 0
    var comments: Int = 0

    constructor(likes: Int, reposts: Int, views: Int, comments: Int) : super() {
        this.likes = likes
        this.reposts = reposts
        this.views = views
        this.comments = comments
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(likes)
        s.writeInt(reposts)
        s.writeInt(views)
        s.writeInt(comments)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Counters) return false

        if (likes != other.likes) return false
        if (reposts != other.reposts) return false
        if (views != other.views) return false
        if (comments != other.comments) return false

        return true
    }

    override fun hashCode(): Int {
        var result = likes
        result = 31 * result + reposts
        result = 31 * result + views
        result = 31 * result + comments
        return result
    }

    override fun toString(): String {
        return "Counters(likes=$likes, reposts=$reposts, views=$views, comments=$comments)"
    }

    companion object {
        @JvmField
        val CREATOR = object : Serializer.Creator<Counters> {
            override fun createFromSerializer(s: Serializer): Counters {
                // Kotlin evaluates arguments left to right, so the four reads fill likes, reposts,
                // views and comments in the order serializeTo wrote them.
                return Counters(s.readInt(), s.readInt(), s.readInt(), s.readInt())
            }

            override fun newArray(size: Int): Array<Counters?> {
                return arrayOfNulls(size)
            }
        }
    }
}
