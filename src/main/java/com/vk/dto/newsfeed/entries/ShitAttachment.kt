/*
 * Models an ad entry of the news feed built from a JSON object with an "ads" array. The
 * companion's parse reads the first ad, its optional cards and their statistics, then wires the
 * video back to the finished entry. serializeTo and the CREATOR objects write and read the same
 * fields in the same order, so the two must change together. Statistics are kept in a
 * StatisticHolder per entry and per card, and sendLoadStatistics sends the "load" ones. The
 * installed flag is kept out of serialization and is refreshed by calling updateInstalledState.
 */
package com.vk.dto.newsfeed.entries

import com.vk.core.serialize.Serializer
import com.vk.core.util.Screen
import com.vk.dto.common.Image
import sova.api.VideoFile
import com.vk.dto.photo.Photo
import sova.x.TimeUtils
import sova.x.attachments.PhotoAttachment
import sova.x.attachments.VideoAttachment
import sova.x.data.StatisticSender
import sova.x.statistics.Statistic
import sova.x.statistics.Statistic.StatisticHolder
import sova.x.statistics.StatisticUrl
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Identity for equals and hashCode comes only from the two ad ids and guid, so two entries with
 * different text but the same ids and guid compare equal.
 */
class ShitAttachment(val adsId1: Int,
                     val adsId2: Int,
                     val title: String?,
                     val guid: String,
                     val followers: String,
                     val buttonText: String,
                     val link: String,
                     val rating: Float,
                     val buttonTextInstalled: String,
                     val data: String,
                     var dataImpression: StatisticUrl?,
                     val appPackage: String?,
                     val deepLink: String?,
                     val linkTarget: Int,
                     val text: String,
                     val genre: String, val timeToLive: Int,
                     val userName: String, val userPhoto: String, val photo: PhotoAttachment?,
                     val video: VideoAttachment?, val ageRestriction: String, val cards: ArrayList<Card>?,
                     val debugData: String?,
                     val statistics: StatisticHolder = StatisticHolder()) : NewsEntry(), Statistic {

    override val type = 11

    fun getImageHash() = 0

    /**
     * Only the two ids and guid are compared, which matches the fields that hashCode mixes in.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is ShitAttachment) {
            return adsId1 == other.adsId1 && adsId2 == other.adsId2 && guid == other.guid
        }
        return false
    }

    /**
     * For example, adsId1 = 1 and adsId2 = 2 give 17*31+1 = 528, then 528*31+2 = 16370, then
     * 16370*31 plus guid's hash.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + adsId1
        result = 31 * result + adsId2
        result = 31 * result + guid.hashCode()
        return result
    }

    /**
     * The write order here must match the argument order read back in
     * CREATOR.createFromSerializer, with the statistics written last and read in the apply block.
     */
    override fun serializeTo(s: Serializer) {
        s.writeInt(adsId1)
        s.writeInt(adsId2)
        s.writeString(title)
        s.writeString(guid)
        s.writeString(followers)
        s.writeString(buttonText)
        s.writeString(link)
        s.writeFloat(rating)
        s.writeString(buttonTextInstalled)
        s.writeString(data)
        s.writeParcelable(dataImpression)
        s.writeString(appPackage)
        s.writeString(deepLink)
        s.writeInt(linkTarget)
        s.writeString(text)
        s.writeString(genre)
        s.writeInt(timeToLive)
        s.writeString(userName)
        s.writeString(userPhoto)
        s.writeParcelable(photo)
        s.writeParcelable(video)
        s.writeString(ageRestriction)
        s.writeList(cards)
        s.writeString(debugData)
        statistics.writeToSerializer(s)
    }

    override fun addStatistic(url: StatisticUrl) {
        statistics.addStatistic(url)
    }

    override fun getStatisticCount(type: String): Int = statistics.getStatisticCount(type)

    override fun getStatisticByType(type: String): MutableList<StatisticUrl> = statistics.getStatisticByType(type)

    /**
     * Sends the entry's own "load" URLs first, then each card's "load" URLs in list order; a null
     * cards list sends only the entry's.
     */
    fun sendLoadStatistics() {
        for (stat in getStatisticByType("load")) {
            StatisticSender.send(stat)
        }
        cards?.forEach { card: Card ->
            for (stat in card.getStatisticByType("load")) {
                StatisticSender.send(stat)
            }
        }
    }

    override fun toString(): String {
        return "ShitAttachment(adsId1=$adsId1, adsId2=$adsId2, title=$title, " +
                "guid=$guid, followers=$followers, buttonText=$buttonText, " +
                "link=$link, rating=$rating, buttonTextInstalled=$buttonTextInstalled, " +
                "data=$data, dataImpression=$dataImpression, appPackage=$appPackage, " +
                "deepLink=$deepLink, linkTarget=$linkTarget, text=$text, " +
                "genre=$genre, timeToLive=$timeToLive, userName=$userName, " +
                "userPhoto=$userPhoto, photo=$photo, video=$video, " +
                "ageRestriction=$ageRestriction, cards=$cards, debugData=$debugData, " +
                "statistics=$statistics)"
    }

    /**
     * Marked transient so it is not part of the serialized state; it stays false until
     * updateInstalledState is called.
     */
    @Transient
    private var installed = false

    val isInstalled
        get() = installed

    /**
     * A null appPackage is passed through unchanged to the installed-app check.
     */
    fun updateInstalledState() {
        installed = isPackageInstalled(appPackage)
    }

    /**
     * Card fields are written by serializeTo and read back by its CREATOR in the same order,
     * statistics last.
     */
    class Card(val link: String?, val title: String?, val deepLink: String?, val appPackage: String?,
               val description: String?, val followers: String?, val buttonText: String?, val buttonTextInstalled: String?,
               val rating: Float = 0f, val linkTarget: Int = 0,
               val photo: PhotoAttachment?, val statistics: StatisticHolder = StatisticHolder()) : Serializer.StreamParcelableAdapter(), Statistic
    {

        // Gives 0 when there is no photo or the photo has no sizes; otherwise hashes the first
        // size only.
        fun getImageHash(): Int = photo?.let { PhotoAttachment.toPhoto(it) }?.sizes?.firstOrNull()?.hashCode() ?: 0

        override fun addStatistic(url: StatisticUrl) {
            statistics.addStatistic(url)
        }

        override fun getStatisticCount(type: String): Int = statistics.getStatisticCount(type)

        override fun getStatisticByType(type: String): MutableList<StatisticUrl> = statistics.getStatisticByType(type)

        override fun serializeTo(s: Serializer) {
            s.writeString(link)
            s.writeString(title)
            s.writeString(deepLink)
            s.writeString(appPackage)
            s.writeString(description)
            s.writeString(followers)
            s.writeString(buttonText)
            s.writeString(buttonTextInstalled)
            s.writeFloat(rating)
            s.writeInt(linkTarget)
            s.writeParcelable(photo)
            statistics.writeToSerializer(s)
        }

        @Transient
        private var installed = false

        val isInstalled
            get() = installed

        // Calls the outer companion's private check, which is reachable because Card is nested in
        // ShitAttachment.
        fun updateInstalledState() {
            installed = ShitAttachment.isPackageInstalled(appPackage)
        }

        // rating is compared with compareTo, so NaN equals NaN and 0.0f differs from -0.0f, which
        // matches Float.hashCode used in hashCode.
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is Card) {
                return link == other.link
                        && title == other.title
                        && deepLink == other.deepLink
                        && appPackage == other.appPackage
                        && description == other.description
                        && followers == other.followers
                        && buttonText == other.buttonText
                        && buttonTextInstalled == other.buttonTextInstalled
                        && rating.compareTo(other.rating) == 0
                        && linkTarget == other.linkTarget
                        && photo == other.photo
                        && statistics == other.statistics
            }
            return false
        }

        // Absent nullable fields contribute 0, so a card with every string null hashes through
        // rating, linkTarget and statistics alone.
        override fun hashCode(): Int {
            var result = link?.hashCode() ?: 0
            result = 31 * result + (title?.hashCode() ?: 0)
            result = 31 * result + (deepLink?.hashCode() ?: 0)
            result = 31 * result + (appPackage?.hashCode() ?: 0)
            result = 31 * result + (description?.hashCode() ?: 0)
            result = 31 * result + (followers?.hashCode() ?: 0)
            result = 31 * result + (buttonText?.hashCode() ?: 0)
            result = 31 * result + (buttonTextInstalled?.hashCode() ?: 0)
            result = 31 * result + rating.hashCode()
            result = 31 * result + linkTarget
            result = 31 * result + (photo?.hashCode() ?: 0)
            result = 31 * result + statistics.hashCode()
            return result
        }

        override fun toString(): String {
            return "Card(link=$link, title=$title, deepLink=$deepLink, appPackage=$appPackage, " +
                    "description=$description, followers=$followers, buttonText=$buttonText, " +
                    "buttonTextInstalled=$buttonTextInstalled, rating=$rating, linkTarget=$linkTarget, " +
                    "photo=$photo, statistics=$statistics)"
        }

        companion object {

            @JvmField
            val CREATOR
                    = object : Serializer.Creator<Card> {

                // Arguments are read positionally in the order serializeTo wrote them, with the
                // statistics read after construction.
                override fun createFromSerializer(s: Serializer): Card {
                    return Card(s.readString(), s.readString(), s.readString(), s.readString(),
                            s.readString(), s.readString(), s.readString(), s.readString(),
                            s.readFloat(), s.readInt(), s.readParcelable(PhotoAttachment::class.java.classLoader)).apply {
                        statistics.readFromSerializer(s)
                        // The installed state is not stored, so it is recomputed on each read.
                        updateInstalledState()
                    }
                }

                override fun newArray(size: Int) = arrayOfNulls<Card>(size)
            }
        }
    }

    companion object {

        @JvmField
        val CREATOR
                = object : Serializer.Creator<ShitAttachment> {

            // Fields that were non-null when written are read with !!, so a stream written in a
            // different order fails here.
            override fun createFromSerializer(s: Serializer): ShitAttachment {
                return ShitAttachment(s.readInt(), s.readInt(), s.readString(), s.readString()!!,
                        s.readString()!!, s.readString()!!, s.readString()!!, s.readFloat(),
                        s.readString()!!, s.readString()!!, s.readParcelable(StatisticUrl::class.java.classLoader),
                        s.readString(), s.readString(), s.readInt(), s.readString()!!, s.readString()!!,
                        s.readInt(), s.readString()!!, s.readString()!!, s.readParcelable(PhotoAttachment::class.java.classLoader),
                        s.readParcelable(VideoAttachment::class.java.classLoader), s.readString()!!, s.readArrayList(Card.CREATOR),
                        s.readString()).apply {
                    statistics.readFromSerializer(s)
                    // The video is deserialized on its own and does not carry its link back to
                    // this entry, so the link is set again after construction.
                    video?.setAdAttachment(this)
                    video?.setStatistic(this as Statistic)
                }
            }

            override fun newArray(size: Int) = arrayOfNulls<ShitAttachment>(size)
        }

        /**
         * Returns null for an empty "ads" array; a missing "ads" key or a missing required key
         * such as "link_url", "ad_data", "title" or "ad_data_impression" throws a JSONException
         * instead.
         */
        fun parse(json: JSONObject): ShitAttachment? {
            val ads = json.getJSONArray("ads")
            if (ads.length() == 0) return null

            val adsId1 = json.getInt("ads_id1")
            val adsId2 = json.getInt("ads_id2")
            val title = json.optString("ads_title")
            val debugData = json.optString("ads_debug")

            // Only the first element of "ads" is used, even when there are more.
            val obj = ads.getJSONObject(0)
            // The fallback is used only when "followers" is absent; org.json's optString yields an
            // empty string when both keys are missing.
            val followers = obj.optString("followers", obj.optString("site_description"))
            val buttonText = obj.optString("button")
            val link = obj.getString("link_url")
            val rating = obj.optDouble("rating", 0.0).toFloat()
            val buttonTextInstalled = obj.optString("button_open")
            val data = obj.getString("ad_data")
            // Left null here because the impression URL needs a reference to the constructed
            // entry, and it is filled in inside the apply block below.
            val dataImpression: StatisticUrl? = null
            // Without an "android_app" object both appPackage and deepLink stay null.
            val appPackage = obj.optJSONObject("android_app")?.optString("app_id")
            val deepLink = obj.optJSONObject("android_app")?.optString("open_url")
            val linkTarget = parseLinkTarget(obj.optString("link_url_target"))
            val text = obj.optString("description")
            val genre = obj.optString("genre", obj.optString("domain"))
            // a relative time to live (under 30 days) is turned into an absolute time
            val ttl = obj.optInt("time_to_live").let { if (it != 0 && it < 30 * 86400) TimeUtils.getCurrentTime() + it else it }
            val userName = obj.getString("title")
            // The larger avatar is chosen on screens whose density is above 1.
            val userPhoto = obj.getString(if (Screen.density() > 1) "photo_100" else "photo_50")
            val photo = obj.optJSONArray("photo_main")?.let { PhotoAttachment(parsePhoto(it)) }
            // Ad videos are created set to autoplay and muted.
            val video = obj.optJSONObject("video")?.let { json ->
                VideoAttachment(VideoFile(json)).apply {
                    setAutoPlay(true)
                    setMuted(true)
                }
            }
            val ageRestrict = obj.optString("age_restriction")
            // A missing "cards" key leaves cards null rather than empty.
            val cards = obj.optJSONArray("cards")?.let { arr: JSONArray ->
                arr.length().let { size: Int ->
                    ArrayList<Card>(size).apply {
                        arr.length().let { length: Int ->
                            for (i in 0 until length) {
                                // Non-object entries are skipped, but a card object missing
                                // "link_url", "title", "description", "button" or "photo_main"
                                // makes the whole parse throw.
                                arr.optJSONObject(i)?.let { obj: JSONObject ->
                                    add(Card(obj.getString("link_url"),
                                            obj.getString("title"),
                                            obj.optJSONObject("android_app")?.optString("open_url"),
                                            obj.optJSONObject("android_app")?.optString("app_id"),
                                            obj.getString("description"),
                                            obj.optString("followers", obj.optString("site_description")),
                                            obj.getString("button"),
                                            obj.optString("button_open"),
                                            obj.optDouble("rating", 0.0).toFloat(),
                                            parseLinkTarget(obj.optString("link_url_target")),
                                            parsePhoto(obj.getJSONArray("photo_main")).let {
                                                PhotoAttachment(it)
                                            }
                                    ).apply {
                                        // Each card gets its own statistics from its own
                                        // "statistics" array, indexed separately from the entry's.
                                        parseStatistics(obj.optJSONArray("statistics"), this, adsId1, adsId2)
                                    })
                                }
                            }
                        }
                    }
                }
            }

            // guid is a fresh random UUID, so parsing the same JSON twice gives entries that are
            // not equal; serialization keeps the guid.
            return ShitAttachment(adsId1, adsId2, title, UUID.randomUUID().toString(),
                    followers, buttonText, link, rating, buttonTextInstalled,
                    data, dataImpression, appPackage, deepLink, linkTarget, text, genre,
                    ttl, userName, userPhoto, photo, video, ageRestrict, cards, debugData).apply {
                // Top-level statistics are added before the ad's own, so both share one count per
                // type. For example, a "load" URL in each array is added with indexes 0 and 1.
                parseStatistics(json.optJSONArray("ads_statistics"), this, adsId1, adsId2)
                parseStatistics(obj.optJSONArray("statistics"), this, adsId1, adsId2)
                // The impression URL is given index -1, and it is kept in dataImpression instead
                // of being added to the statistics holder.
                this.dataImpression = StatisticUrl(obj.getString("ad_data_impression"), "impression", adsId1, adsId2, -1, this)
                video?.setAdAttachment(this)
                video?.setStatistic(this as Statistic)
            }
        }

        /**
         * Wraps the size array as {"sizes": arr} so that the Photo JSON constructor can read it.
         */
        private fun parsePhoto(arr: JSONArray) = Photo(JSONObject().put("sizes", arr))

        /**
         * Unknown or empty values map to 0, the same as "external".
         */
        private fun parseLinkTarget(s: String) : Int {
            return when (s) {
                "external" -> 0
                "internal_hidden" -> 1
                "internal" -> 2
                "authorize" -> 3
                else -> 0
            }
        }

        /**
         * A null array adds nothing; getJSONObject throws if an element is not an object.
         */
        private fun parseStatistics(arr: JSONArray?, attachment: Statistic, adsId1: Int, adsId2: Int) {
            arr?.let { array ->
                (0..array.length() - 1).forEach { i: Int ->
                    array.getJSONObject(i).let {
                        val url = it.optString("url")
                        val type = it.optString("type")
                        // The count is taken before the URL is added, so the URLs of each type are
                        // numbered 0, 1, 2 and so on, in array order.
                        val typeCount = attachment.getStatisticCount(type)

                        attachment.addStatistic(StatisticUrl(url, type, adsId1, adsId2, typeCount, attachment))
                    }
                }
            }
        }

        private fun isPackageInstalled(s: String?) = com.vk.core.apps.AppUtils.isAppInstalled(s, 0, 2)
    }
}
