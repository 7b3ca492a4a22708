/*
 * Groups seven StoryStat metrics of one story and moves them between JSON, a binary stream and
 * value comparisons. The JSON constructor reads each metric from its own key. serializeTo writes
 * them in a fixed order that CREATOR reads back identically, while equals, hashCode and toString
 * cover every field, so two statistics are equal only when all seven counts and states match.
 */
package com.vk.dto.stories.entities

import com.vk.core.serialize.Serializer
import org.json.JSONObject

class StoryStatistic(
    val views: StoryStat,
    val replies: StoryStat,
    val answer: StoryStat,
    val shares: StoryStat,
    val subscribers: StoryStat,
    val bans: StoryStat,
    val openLink: StoryStat,
) : Serializer.StreamParcelableAdapter() {

    /**
     * A missing key passes null to StoryStat, which yields count 0 and state HIDDEN, so an absent
     * metric never fails parsing; the key for openLink is "open_link", not the property name.
     */
    constructor(json: JSONObject) : this(
        StoryStat(json.optJSONObject("views")),
        StoryStat(json.optJSONObject("replies")),
        StoryStat(json.optJSONObject("answer")),
        StoryStat(json.optJSONObject("shares")),
        StoryStat(json.optJSONObject("subscribers")),
        StoryStat(json.optJSONObject("bans")),
        StoryStat(json.optJSONObject("open_link"))
    )

    /**
     * This write order is the stream format: CREATOR reads positionally in exactly this sequence,
     * so adding or reordering a field means changing both places.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.writeStreamParcelable(views)
        serializer.writeStreamParcelable(replies)
        serializer.writeStreamParcelable(answer)
        serializer.writeStreamParcelable(shares)
        serializer.writeStreamParcelable(subscribers)
        serializer.writeStreamParcelable(bans)
        serializer.writeStreamParcelable(openLink)
    }

    /**
     * Each metric is compared through StoryStat.equals, that is by count and state.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StoryStatistic) return false

        if (views != other.views) return false
        if (replies != other.replies) return false
        if (answer != other.answer) return false
        if (shares != other.shares) return false
        if (subscribers != other.subscribers) return false
        if (bans != other.bans) return false
        if (openLink != other.openLink) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines all seven hashes with the usual 31 multiplier, matching equals so equal
        // statistics hash alike.
        var result = views.hashCode()
        result = 31 * result + replies.hashCode()
        result = 31 * result + answer.hashCode()
        result = 31 * result + shares.hashCode()
        result = 31 * result + subscribers.hashCode()
        result = 31 * result + bans.hashCode()
        result = 31 * result + openLink.hashCode()
        return result
    }

    override fun toString(): String {
        return "StoryStatistic(views=$views, replies=$replies, answer=$answer, shares=$shares, subscribers=$subscribers, bans=$bans, openLink=$openLink)"
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<StoryStatistic> = object : Serializer.CreatorAdapter<StoryStatistic>() {
            override fun createFromSerializer(serializer: Serializer): StoryStatistic {
                // Kotlin evaluates the named arguments in the order written, so the reads follow
                // serializeTo's order; the names only bind each value to its parameter.
                return StoryStatistic(
                    views = serializer.readStreamParcelable(StoryStat::class.java.classLoader),
                    replies = serializer.readStreamParcelable(StoryStat::class.java.classLoader),
                    answer = serializer.readStreamParcelable(StoryStat::class.java.classLoader),
                    shares = serializer.readStreamParcelable(StoryStat::class.java.classLoader),
                    subscribers = serializer.readStreamParcelable(StoryStat::class.java.classLoader),
                    bans = serializer.readStreamParcelable(StoryStat::class.java.classLoader),
                    openLink = serializer.readStreamParcelable(StoryStat::class.java.classLoader),
                )
            }

            override fun newArray(size: Int): Array<StoryStatistic?> {
                return arrayOfNulls(size)
            }
        }
    }
}
