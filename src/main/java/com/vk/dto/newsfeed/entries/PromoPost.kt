/*
 * Wraps a regular Post as an advertising newsfeed entry, adding ad ids, display strings, a
 * time-to-live, an optional impression URL and a holder of statistic URLs. Nearly every feed
 * accessor and setter delegates to the wrapped post, so changing size, like or repost state here
 * changes that post. CREATOR and serializeTo mirror each other field by field, and the statistics
 * holder comes last in the stream. Equality and hashing depend only on the wrapped post.
 */
package com.vk.dto.newsfeed.entries

import com.vk.core.serialize.Serializer
import com.vk.dto.newsfeed.AttachmentHolder
import com.vk.dto.newsfeed.NewsVisitable
import com.vk.dto.newsfeed.NewsfeedItem
import sova.x.data.StatisticSender
import sova.x.statistics.Statistic
import sova.x.statistics.StatisticUrl

/**
 * statistics defaults to a fresh holder. dataImpression is the only field that can be reassigned
 * after construction.
 */
class PromoPost(
        val adsId1: Int,
        val adsId2: Int,
        val title: String,
        val data: String,
        val timeToLive: Int,
        val post: Post,
        val ageRestriction: String,
        val disclaimer: String,
        val debug: String,
        var dataImpression: StatisticUrl? = null,
        val statistics: Statistic.StatisticHolder = Statistic.StatisticHolder()
) : NewsEntry(), NewsfeedItem, NewsVisitable, AttachmentHolder, Statistic {

    companion object {

        @JvmField
        val CREATOR: Serializer.Creator<PromoPost> = object : Serializer.Creator<PromoPost> {
            // Every string and the post are read with `!!`, so a null in any of those stream
            // positions throws.
            override fun createFromSerializer(serializer: Serializer): PromoPost {
                val adsId1 = serializer.readInt()
                val adsId2 = serializer.readInt()
                val title = serializer.readString()!!
                val data = serializer.readString()!!
                val timeToLive = serializer.readInt()
                val post = serializer.readStreamParcelable<Post>(Post::class.java.classLoader)!!
                val ageRestriction = serializer.readString()!!
                val disclaimer = serializer.readString()!!
                val debug = serializer.readString()!!
                val dataImpression = serializer.readStreamParcelable<StatisticUrl?>(StatisticUrl::class.java.classLoader)
                return PromoPost(
                        adsId1,
                        adsId2,
                        title,
                        data,
                        timeToLive,
                        post,
                        ageRestriction,
                        disclaimer,
                        debug,
                        dataImpression
                ).apply {
                    // The holder's data follows dataImpression in the stream, so it is read into
                    // the default holder after construction, as the final step.
                    statistics.run { readFrom(serializer) }
                }
            }

            override fun newArray(size: Int): Array<out PromoPost?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Always reports type 12, whatever the wrapped post's own type; getSubtype is likewise fixed
     * at 0.
     */
    override fun type() = 12

    /**
     * The id, size, repost, comment, like and extra-text calls from here on forward unchanged to
     * the wrapped post.
     */
    override fun postId(): String? = post.postId()

    override fun ownerId(): String? = post.ownerId()

    override fun getWidth(): Int = post.getWidth()

    override fun setWidth(value: Int) {
        post.setWidth(value)
    }

    override fun getSize(): Int = post.getSize()

    override fun setSize(value: Int) {
        post.setSize(value)
    }

    override fun getHeight(): Int = post.getHeight()

    override fun setHeight(value: Int) {
        post.setHeight(value)
    }

    override fun getRepostCount(): Int = post.getRepostCount()

    override fun setRepostCount(value: Int) {
        post.setRepostCount(value)
    }

    override fun isCanRepost(): Boolean = post.isCanRepost()

    override fun setCanRepost(value: Boolean) {
        post.setCanRepost(value)
    }

    override fun isCanComment(): Boolean {
        return post.isCanComment()
    }

    override fun setCanComment(value: Boolean) {
        post.setCanComment(value)
    }

    override fun isCanLike(): Boolean {
        return post.isCanLike()
    }

    override fun setCanLike(value: Boolean) {
        post.setCanLike(value)
    }

    override fun isLiked(): Boolean {
        return post.isLiked()
    }

    override fun setLiked(value: Boolean) {
        post.setLiked(value)
    }

    override fun getExtraText(): String? {
        return post.getExtraText()
    }

    override fun owner() = post.owner()

    override fun attachments() = post.attachments()

    /**
     * The statistic calls forward to the same holder that serializeTo persists, so URLs added here
     * are kept across serialization.
     */
    override fun addStatistic(url: StatisticUrl?) {
        statistics.addStatistic(url)
    }

    override fun countStatistics(statistic: String?): Int {
        return statistics.countStatistics(statistic)
    }

    override fun getStatisticByType(statistic: String?): List<StatisticUrl> {
        return statistics.getStatisticByType(statistic)
    }

    override fun accept(item: NewsfeedItem) {
        super<NewsfeedItem>.accept(item)
    }

    /**
     * Must stay in the order CREATOR reads; the holder writes its own data last, after
     * dataImpression.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.apply {
            writeInt(adsId1)
            writeInt(adsId2)
            writeString(title)
            writeString(data)
            writeInt(timeToLive)
            writeStreamParcelable(post)
            writeString(ageRestriction)
            writeString(disclaimer)
            writeString(debug)
            writeStreamParcelable(dataImpression)
            statistics.run { writeTo(serializer) }
        }
    }

    override fun getSubtype() = 0

    /**
     * Two promo entries wrapping equal posts are equal even when ad ids, strings or statistics
     * differ. hashCode uses only post.hashCode to stay consistent with this.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else if (other is PromoPost) {
            post == other.post
        } else {
            false
        }
    }

    override fun hashCode(): Int {
        return post.hashCode()
    }

    override fun toString(): String {
        return "PromoPost(adsId1=$adsId1, adsId2=$adsId2, title=$title, data=$data, timeToLive=$timeToLive, post=$post, ageRestriction=$ageRestriction, disclaimer=$disclaimer, debug=$debug, dataImpression=$dataImpression, statistics=$statistics)"
    }

    /**
     * Sends each URL stored under the "load" type through StatisticSender; when none are stored,
     * nothing is sent.
     */
    fun sendLoadStatistics() {
        getStatisticByType("load").forEach { StatisticSender.send(it) }
    }

}
