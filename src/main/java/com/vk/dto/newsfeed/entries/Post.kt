/*
 * Models one news-feed wall post and builds it either from a server JSON object or from a
 * Serializer stream. The companion parse reads counters, caption, attachments, source platform,
 * comment preview, activity and up to two levels of reposts, and folds many JSON fields into one
 * Flags value; a SparseArray of profiles and groups, keyed by id, supplies the Owner objects it
 * needs. serializeTo and CREATOR must write and read the same fields in the same order, and each
 * nested type (Source, EasyPromote, TrackData, Caption) follows the same write/read pairing. The
 * like, comment, repost and view getters and setters are thin views over the shared Counters and
 * Flags instances.
 */
package com.vk.dto.newsfeed.entries

import android.os.Bundle
import android.util.SparseArray
import com.vk.core.serialize.Serializer
import com.vk.core.util.AppContextHolder
import com.vk.dto.ModelConfig
import com.vk.dto.common.Attachment
import com.vk.dto.common.Image
import com.vk.dto.newsfeed.Activity
import com.vk.dto.newsfeed.AttachmentHolder
import com.vk.dto.newsfeed.CommentPreview
import com.vk.dto.newsfeed.Counters
import com.vk.dto.newsfeed.Flags
import com.vk.dto.newsfeed.NewsVisitable
import com.vk.dto.newsfeed.NewsfeedItem
import com.vk.dto.newsfeed.Owner
import org.json.JSONObject
import sova.x.R
import sova.x.attachments.AttachmentParser
import sova.x.attachments.GeoAttachment
import sova.x.attachments.LinkAttachment
import sova.x.attachments.PhotoAttachment
import sova.x.attachments.SnippetAttachment
import sova.x.attachments.ThumbAttachment
import sova.x.attachments.VideoAttachment

/**
 * Constructed only through parse, CREATOR or copyWith. Flags and counters are mutable objects that
 * the interface setters change in place, so every holder of the same Post instance sees those
 * changes.
 */
class Post(
        val flags : Flags,
        val ownerId: Int,
        val postId: Int,
        val publisher : Owner,
        val createdBy: Int,
        val signer: Owner?,
        val date: Int,
        var text: String,
        @get:JvmName("getPostType")
        val type: String?,
        val parentPostId: Int,
        zoomTextInit : Boolean,
        val caption: Caption?,
        val attachments: ArrayList<Attachment>,
        val comment: CommentPreview?,
        val activity: Activity?,
        var repost: Post?,
        val counters: Counters,
        val source: Source,
        val markedAsAd : Boolean,
        var easyPromote : EasyPromote?,
        var suggestSubscribe : Boolean,
        val awayParams : Bundle?,
        val trackData: TrackData
) : NewsEntry(), NewsVisitable, NewsfeedItem, AttachmentHolder {

    /**
     * Starts from the constructor value; serializeTo writes it and CREATOR passes it back through
     * zoomTextInit, so it survives a round trip.
     */
    var zoomText : Boolean = zoomTextInit
        set(value) {
            field = true
        }

    /**
     * Returns null when the bit set by parse from the JSON "anonymous" field is on; the publisher
     * is still kept and serialized.
     */
    override fun getOwner(): Owner? = if (flags.hasFlag(1048576)) null else publisher

    /**
     * Builds the post's path key from type, owner and id. With ownerId -5 and postId 7: type
     * "video" gives "video-5_7"; type "reply" with parentPostId 3 gives "wall-5_3?reply=7"; type
     * "market" gives "market-5?w=product-5_7"; a null or any other type gives "wall-5_7".
     */
    override fun getWallPostId(): String {
        return when (type) {
            "photo", "video", "topic" -> "$type${ownerId}_$postId"
            "reply" -> "wall${ownerId}_$parentPostId?reply=$postId"
            "market" -> "market${ownerId}?w=product${ownerId}_$postId"
            else -> "wall${ownerId}_$postId"
        }
    }

    /**
     * Same "owner_id" shape as the default branch of getWallPostId, without any prefix.
     */
    override fun getOwnerPostId(): String {
        return "$ownerId" + "_" + postId
    }

    override fun getAttachmentList(): List<Attachment> = attachments

    /**
     * The attachment count is written first so that CREATOR knows how many attachments to read
     * before the scalar fields. Any field added here must be read back at the same position in
     * CREATOR, or every later field is read from the wrong place.
     */
    override fun serializeTo(serializer: Serializer) {
        serializer.writeInt(attachments.size)
        for (i in 0..attachments.size - 1) {
            serializer.writeStreamParcelable(attachments[i])
        }

        serializer.writeStreamParcelable(flags)
        serializer.writeInt(ownerId)
        serializer.writeInt(postId)
        serializer.writeStreamParcelable(publisher)
        serializer.writeInt(createdBy)
        serializer.writeStreamParcelable(signer)
        serializer.writeInt(date)
        serializer.writeString(text)
        serializer.writeString(type)
        serializer.writeInt(parentPostId)
        serializer.writeBoolean(zoomText)
        serializer.writeStreamParcelable(caption)
        serializer.writeStreamParcelable(comment)
        serializer.writeStreamParcelable(activity)
        // The repost is itself a Post, so this call recurses through the repost's own serializeTo.
        serializer.writeStreamParcelable(repost)
        serializer.writeStreamParcelable(counters)
        serializer.writeStreamParcelable(source)
        serializer.writeBoolean(markedAsAd)
        serializer.writeStreamParcelable(easyPromote)
        serializer.writeBoolean(suggestSubscribe)
        // The Bundle goes through a separate writer rather than as a stream parcelable; CREATOR
        // reads it back with readBundle.
        serializer.writeBundle(awayParams)
        serializer.writeStreamParcelable(trackData)
    }

    /**
     * Two posts are equal when postId and ownerId match, even if their text, counters or flags
     * differ, so a refreshed copy of a post replaces or matches the stale one in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is Post) {
            return postId == other.postId && ownerId == other.ownerId
        }
        return false
    }

    /**
     * Uses the same two fields as equals, so equal posts always hash alike. For postId 7 and
     * ownerId -5: 31 * (527 + 7) - 5 = 16549.
     */
    override fun hashCode(): Int = 31 * (527 + postId) + ownerId

    /**
     * Looks at the type of the reposted post, not this post's own type, and is false when there is
     * no repost.
     */
    fun isReply() = "reply" == repost?.type

    override fun getLikesCount(): Int = counters.likes

    override fun setLikesCount(count: Int) {
        counters.likes = count
    }

    override fun getCommentsCount(): Int = counters.comments

    override fun getRepostsCount(): Int = counters.reposts

    override fun getViewsCount(): Int = counters.views

    /**
     * Bits 8, 4, 2 and 1 are the ones parse derives from likes.user_likes, the reposted check,
     * comments.can_post and likes.can_publish or reposts.user_reposted respectively.
     */
    override fun isLiked(): Boolean = flags.hasFlag(8)

    override fun isReposted(): Boolean = flags.hasFlag(4)

    override fun canComment(): Boolean = flags.hasFlag(2)

    override fun canPublish(): Boolean = flags.hasFlag(1)

    override fun setCommentsCount(count: Int) {
        counters.comments = count
    }

    override fun setRepostsCount(count: Int) {
        counters.reposts = count
    }

    override fun setCanPublish(canPublish: Boolean) {
        flags.setFlag(1, canPublish)
    }

    override fun setReposted(reposted: Boolean) {
        flags.setFlag(4, reposted)
    }

    override fun setViewsCount(count: Int) {
        counters.views = count
    }

    /**
     * Besides flipping the like bit, this invalidates like state cached on the first attachment so
     * it is reloaded. A photo has its loaded-likes marker cleared; for a video, the update time is
     * reset to 0 and the liked value is mirrored. When the media holder carries a different video
     * file object from the attachment's own, that second file gets the same treatment, so both
     * copies agree.
     */
    override fun setLiked(liked: Boolean) {
        flags.setFlag(8, liked)
        val firstAtt = attachments.getOrNull(0)
        if (firstAtt is PhotoAttachment) {
            firstAtt.photo.likesLoaded = false
        } else if (firstAtt is VideoAttachment) {
            val videoFile = firstAtt.getVideoFile()
            videoFile?.setUpdateTime(0L)
            videoFile?.liked = liked

            val videoFileComp = firstAtt.getVideoFile()
            if (videoFileComp !== firstAtt.getMediaHolder()?.getVideoFile()) {
                firstAtt.getMediaHolder()?.getVideoFile()?.let { holderFile ->
                    holderFile.setUpdateTime(0L)
                    holderFile.liked = liked
                }
            }
        }
    }

    override fun setCanComment(canComment: Boolean) {
        flags.setFlag(2, canComment)
    }

    /**
     * Only the code parsed from "track_code" is exposed; position and viewed in TrackData are
     * changed by callers in place.
     */
    override fun getTrackCode(): String? = trackData.trackCode

    override fun getType(): Int = 0

    override fun toString(): String {
        return "Post(flags=$flags, ownerId=$ownerId, postId=$postId, publisher=$publisher, createdBy=$createdBy, signer=$signer, date=$date, text=$text, type=$type, parentPostId=$parentPostId, zoomText=$zoomText, caption=$caption, attachments=$attachments, comment=$comment, activity=$activity, repost=$repost, counters=$counters, source=$source, markedAsAd=$markedAsAd, easyPromote=$easyPromote, suggestSubscribe=$suggestSubscribe, awayParams=$awayParams, trackData=$trackData)"
    }

    /**
     * Holds where the post was published from. The platform is Platform.other unless parse finds
     * an "api" source whose platform name matches an enum constant.
     */
    class Source(
            val platform: Platform = Platform.other,
            val url: String? = null
    ) : Serializer.StreamParcelableAdapter() {

        override fun serializeTo(serializer: Serializer) {
            with(serializer) {
                // Stored by enum constant name, so renaming or removing a constant makes older
                // serialized data fall back to Platform.other when read.
                writeString(platform.name)
                writeString(url)
            }
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is Source) {
                return platform == other.platform && url == other.url
            }
            return false
        }

        override fun hashCode(): Int {
            var result = platform.hashCode()
            result = 31 * result + (url?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Source(platform=$platform, url=$url)"
        }

        /**
         * Constant names are matched case-sensitively against server strings in parse and against
         * stored names in CREATOR, so they must keep their exact lowercase spelling.
         */
        enum class Platform {
            android, iphone, ipad, wphone, windows, instagram, prisma, other, chronicle
        }

        companion object {
            @JvmField
            val CREATOR = object : Serializer.Creator<Source> {
                override fun createFromSerializer(serializer: Serializer): Source {
                    // Never null for data written by serializeTo, since platform.name is always a
                    // string; an unknown name maps to Platform.other.
                    val platformStr: String = serializer.readString()!!
                    var platform: Platform? = Source.Platform.values().find { it.name == platformStr }
                    if (platform == null) platform = Source.Platform.other
                    return Source(platform, serializer.readString())
                }

                override fun newArray(size: Int): Array<Source?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Ad-promotion data attached to a post; parse leaves it null when "ads_easy_promote" is
     * absent.
     */
    class EasyPromote(
            val type : Int,
            val adId : Int = 0
    ) : Serializer.StreamParcelableAdapter() {

        override fun serializeTo(serializer: Serializer) {
            serializer.writeInt(type)
            serializer.writeInt(adId)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is EasyPromote) {
                return type == other.type && adId == other.adId
            }
            return false
        }

        override fun hashCode(): Int {
            var result = type
            result = 31 * result + adId
            return result
        }

        override fun toString(): String {
            return "EasyPromote(type=$type, adId=$adId)"
        }

        companion object {
            @JvmField
            val CREATOR = object : Serializer.Creator<EasyPromote> {
                override fun createFromSerializer(serializer: Serializer): EasyPromote {
                    return EasyPromote(serializer.readInt(), serializer.readInt())
                }

                override fun newArray(size: Int): Array<EasyPromote?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * "type" is read with getInt, so a missing or non-numeric type throws JSONException
             * and the whole Post.parse call fails; "ad_id" falls back to 0.
             */
            fun parse(json: JSONObject): EasyPromote {
                val type = json.getInt("type")
                val adId = json.optInt("ad_id")
                return EasyPromote(type, adId)
            }
        }
    }

    /**
     * parse fills only trackCode; position and viewed start at 0 and false and are set later in
     * place, yet they still take part in equals, hashCode and serialization.
     */
    class TrackData(
            val trackCode : String? = null,
            var position: Int = 0,
            var viewed: Boolean = false
    ) : Serializer.StreamParcelableAdapter() {

        override fun serializeTo(serializer: Serializer) {
            serializer.writeString(trackCode)
            serializer.writeInt(position)
            serializer.writeBoolean(viewed)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is TrackData) {
                return trackCode == other.trackCode && position == other.position && viewed == other.viewed
            }
            return false
        }

        override fun hashCode(): Int {
            var result = trackCode?.hashCode() ?: 0
            result = 31 * result + position
            result = 31 * result + (if (viewed) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "TrackData(trackCode=$trackCode, position=$position, viewed=$viewed)"
        }

        companion object {
            @JvmField
            val CREATOR = object : Serializer.Creator<TrackData> {
                override fun createFromSerializer(serializer: Serializer): TrackData {
                    return TrackData(serializer.readString(), serializer.readInt(), serializer.readBoolean())
                }

                override fun newArray(size: Int): Array<TrackData?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Holds the caption block shown with a post. sourceName is empty at construction by parse and
     * is filled in afterwards by Post.parse from the profile and group lookup.
     */
    class Caption(
            val type: String,
            val text: String,
            val title: String,
            val url: String,
            val images: ArrayList<Image>?,
            val sourceId : Int,
            var sourceName : String? = null
    ) : Serializer.StreamParcelableAdapter() {

        override fun serializeTo(serializer: Serializer) {
            serializer.writeString(type)
            serializer.writeString(text)
            serializer.writeString(title)
            serializer.writeString(url)
            // A null images list and an empty list are distinct values here;
            // readStreamParcelableList in CREATOR gets back whichever form was written.
            serializer.writeStreamParcelableList(images)
            serializer.writeInt(sourceId)
            serializer.writeString(sourceName)
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other is Caption) {
                return type == other.type && text == other.text && title == other.title && url == other.url && images == other.images && sourceId == other.sourceId
                        && sourceName == other.sourceName
            }
            return false
        }

        override fun hashCode(): Int {
            var result = type.hashCode()
            result = 31 * result + text.hashCode()
            result = 31 * result + title.hashCode()
            result = 31 * result + url.hashCode()
            result = 31 * result + (images?.hashCode() ?: 0)
            result = 31 * result + sourceId
            result = 31 * result + (sourceName?.hashCode() ?: 0)
            return result
        }

        override fun toString(): String {
            return "Caption(type=$type, text=$text, title=$title, url=$url, images=$images, sourceId=$sourceId, sourceName=$sourceName)"
        }

        companion object {
            @JvmField
            val CREATOR = object : Serializer.Creator<Caption> {
                override fun createFromSerializer(serializer: Serializer): Caption {
                    // The four not-null asserts hold for data from parse, because optString yields
                    // an empty string, never null, for missing keys.
                    return Caption(serializer.readString()!!, serializer.readString()!!, serializer.readString()!!, serializer.readString()!!, serializer.readStreamParcelableList(Image.CREATOR), serializer.readInt(), serializer.readString())
                }

                override fun newArray(size: Int): Array<Caption?> {
                    return arrayOfNulls(size)
                }
            }

            /**
             * Missing string keys become empty strings and a missing source_id becomes 0. images
             * stays null unless the key holds an array; each element is itself a JSON array handed
             * whole to the Image constructor, so an element that is not an array throws.
             */
            fun parse(json: JSONObject): Caption {
                val type = json.optString("type")
                val text = json.optString("text")
                val title = json.optString("action_title")
                val url = json.optString("action_url")
                val array = json.optJSONArray("images")
                var images: ArrayList<Image>? = null
                if (array != null) {
                    images = ArrayList(array.length())
                    for (i in 0..array.length() - 1) {
                        val photo = array.getJSONArray(i)
                        images.add(Image(photo))
                    }
                }
                val sourceId = json.optInt("source_id")
                return Caption(type, text, title, url, images, sourceId)
            }
        }
    }

    companion object {
        /**
         * The lookup maps profile and group ids to Owner objects; when it is null, the publisher
         * is filled from null, and signer, caption source name and the admin-based delete bit all
         * resolve as not found. The type argument is only handed on to the recursive repost calls.
         */
        fun parse(json : JSONObject, currentProfilesAndGroups :SparseArray<Owner>?, type : String) : Post {
            val postType = json.optString("post_type", "post")
            // The author id is read from from_id when that key exists; otherwise owner_id, then
            // source_id, else 0. The source_id fallback inside the first branch is used only when
            // from_id holds a value optInt cannot read as a number.
            val fromId = if (json.has("from_id")) {
                json.optInt("from_id", json.optInt("source_id"))
            }
            else {
                json.optInt("owner_id", json.optInt("source_id"))
            }

            // The publisher is a new Owner instance filled through copyFrom from the lookup entry
            // for the author id, not the map's own object.
            val creator = Owner()
            creator.copyFrom(currentProfilesAndGroups?.get(fromId))

            // Each key is tried only when the one before it is missing: owner_id, then to_id, then
            // source_id, then the author id found above.
            val ownerId = json.optInt("owner_id", json.optInt("to_id", json.optInt("source_id", fromId)))
            // For a reply, reply_post_id wins; otherwise id, then post_id, else -1. Example: a
            // "reply" with id 7 and post_id 3 gets postId 7 and, below, parentPostId 3.
            val postId = if (json.has("reply_post_id")) {
                json.getInt("reply_post_id")
            }
            else {
                json.optInt("id", json.optInt("post_id", -1))
            }

            val parentPostId = if ("reply" == postType) json.optInt("post_id", -1) else -1
            val trackCode = json.optString("track_code")
            val trackData = TrackData(trackCode)

            var createdBy = 0
            if (ownerId < 0) createdBy = json.optInt("created_by") //wall post in group by user

            // Any non-zero value counts as marked; a missing key counts as not marked.
            val markedAsAd = (json.optInt("marked_as_ads", 0) != 0)

            // Every key of away_params is copied as a string value, so numeric or nested values
            // arrive in their string form and callers must read them with getString.
            val awayParamsJSON = json.optJSONObject("away_params")
            var awayParams : Bundle? = null
            if (awayParamsJSON != null) {
                awayParams = Bundle()
                val it = awayParamsJSON.keys()
                while (it.hasNext()) {
                    val key = it.next()
                    awayParams.putString(key, awayParamsJSON.optString(key, ""))
                }
            }

            val captionJSON = json.optJSONObject("caption")
            val caption : Caption?
            if (captionJSON != null) {
                caption = Post.Caption.parse(captionJSON)
                val sourcePublisher = currentProfilesAndGroups?.get(caption.sourceId)
                caption.sourceName = sourcePublisher?.name
            } else {
                caption = null
            }

            val suggestSubscribe = json.optBoolean("suggest_subscribe")

            val attachments = ArrayList<Attachment>()

            val likesJson = json.optJSONObject("likes")
            // Each counter is 0 when its object is absent.
            val likes = likesJson?.optInt("count") ?: 0

            val repostJson = json.optJSONObject("reposts")
            val reposts = repostJson?.optInt("count") ?: 0

            val viewsJson = json.optJSONObject("views")
            val views = viewsJson?.optInt("count") ?: 0
            // A top-level numeric "views" overrides the count. With "views": {"count": 120} optInt
            // cannot read the object, so the result is the fallback 120; with "views": 50 there is
            // no object, views is 0, and the result is 50.
            val realViews = json.optInt("views", views)

            val commentsJson = json.optJSONObject("comments")
            val comments = commentsJson?.optInt("count") ?: 0
            val countsPost = Counters(likes, reposts, realViews, comments)

            // Entries that are not JSON objects are skipped instead of failing the parse.
            val attachmentsArr = json.optJSONArray("attachments")
            if (attachmentsArr != null) {
                val attParsed = ArrayList<Attachment>(attachmentsArr.length())
                for (i in 0..attachmentsArr.length() - 1) {
                    val att = attachmentsArr.optJSONObject(i)
                    if (att != null) {
                        attParsed.add(AttachmentParser.parse(att, currentProfilesAndGroups))
                    }
                }
                attachments.addAll(attParsed)
            }

            // Runs before the geo and reply-link attachments are appended, so those two never
            // count toward the cap of ten and are not reordered by arrange.
            prepareAttachments(attachments)


            val flags = Flags(0)
            // When the comments object is present, commenting is allowed unless can_post is
            // explicitly something other than 1; when it is absent, bit 2 stays clear and
            // canComment is false.
            commentsJson?.let {
                flags.setFlag(2, it.optInt("can_post", 1) == 1) //Can comment
                flags.setFlag(131072, it.optBoolean("groups_can_post", false)) //group can comment
                flags.setFlag(16777216, it.optInt("can_open", 0) == 1) // can be opened
                flags.setFlag(33554432, it.optInt("can_close", 0) == 1) // can be closed
            }
            likesJson?.let {
                flags.setFlag(1, 1 == it.optInt("can_publish"))
                flags.setFlag(8, 1 == it.optInt("user_likes")) //Already liked
            }
            // A post whose likes object does not grant publishing can still get bit 1 from
            // reposts.user_reposted.
            if (!flags.hasFlag(1))
                repostJson?.let { flags.setFlag(1, 1 == it.optInt("user_reposted")) }
            flags.setFlag(128, json.optInt("can_edit") == 1) //Can edit
            json.optJSONObject("push_subscription")?.let {//Push subscription
                flags.setFlag(262144, true)
                flags.setFlag(524288, it.optBoolean("is_subscribed"))
            }
            flags.setFlag(1048576, json.optInt("anonymous") == 1) //Anonymous post
            flags.setFlag(64, json.optInt("can_delete") == 1) //Can delete
            flags.setFlag(512, json.optInt("friends_only") == 1) //Can see only friends
            flags.setFlag(65536, json.optInt("can_pin") == 1) //Can pin
            flags.setFlag(1024, json.optInt("is_pinned") == 1) // PINNED
            // is_pinned and fixed both feed the same bit; either one being 1 marks the post
            // pinned.
            if (!flags.hasFlag(1024))
                flags.setFlag(1024, json.optInt("fixed") == 1) // FIXED
            flags.setFlag(32768, json.optInt("final_post") == 1) //Final post
            // The two export bits are read only for postponed posts and stay clear otherwise.
            if ("postpone" == json.optString("post_type")) {
                flags.setFlag(2048, true) // POSTPONED
                flags.setFlag(8192, json.optInt("twitter_export") == 1)
                flags.setFlag(16384, json.optInt("facebook_export") == 1)
            }
            flags.setFlag(4096, "suggest" == json.optString("post_type"))
            flags.setFlag(2097152, json.has("copy_comment_id"))
            // A profile-photo source sets bits 16 and 256; below, photos or photo_tags keys alone
            // set only bit 16.
            json.optJSONObject("post_source")?.let {
                if (it.optString("data") == "profile_photo") {
                    flags.setFlag(16, true)
                    flags.setFlag(256, true)
                }
            }
            if (json.has("photos") || json.has("photo_tags"))
                flags.setFlag(16, true)
            if (json.has("suggest_subscribe"))
                flags.setFlag(4194304, true)
            if (json.optBoolean("trending"))
                flags.setFlag(8388608, true) // trending


            // Bit 4 is on only when the user has reposted, the wall is not the current user's, and
            // the wall owner is also the author. Example: user_reposted 1, ownerId -20, fromId
            // -20, current user 5 gives true; with fromId 9 it gives false.
            flags.setFlag(4, run {
                var onWall = 0
                repostJson?.let { onWall = it.optInt("user_reposted") }
                if (onWall == 1 && ownerId != ModelConfig.callback.getCurrentUserId()) {
                    if (ownerId == fromId){
                        return@run true
                    }
                }
                return@run false
            })

            // When can_delete did not grant deletion, the bit is still set if the lookup holds the
            // wall owner and that owner reports admin rights.
            if (!flags.hasFlag(64)) {
                val owner = currentProfilesAndGroups?.get(ownerId)
                flags.setFlag(64,owner != null && owner.isAdmin())
            }

            var text = json.optString("text")

            // Geo is appended after prepareAttachments, so it always lands last in the list at
            // this point.
            val geoJSON = json.optJSONObject("geo")
            if (geoJSON != null) {
                val geoAtt : GeoAttachment? = AttachmentParser.parseGeo(geoJSON)
                if (geoAtt != null)
                    attachments.add(geoAtt)
            }

            val zoomText = json.optBoolean("zoom_text")
            val postDate = json.optInt("date")

            val sourceJson = json.optJSONObject("post_source")
            val sourceUrl : String?
            val sourceType = if (sourceJson != null) {
                sourceUrl = sourceJson.optString("url")
                var parsedPlatform : Post.Source.Platform? = null
                // The platform name is trusted only for sources of type "api". Example:
                // {"type":"api","platform":"iphone"} gives iphone, while an unmatched name or
                // another source type gives other.
                if (sourceJson.optString("type") == "api") {
                    val platformStr: String? = sourceJson.optString("platform")
                    parsedPlatform = Post.Source.Platform.values().find { it.name == platformStr }
                }
                parsedPlatform ?: Post.Source.Platform.other
            } else {
                sourceUrl = null
                Post.Source.Platform.other
            }
            // Because geo was just appended last, lastOrNull returns that geo attachment when
            // there is one; without geo the cast yields null and nothing changes.
            if (sourceType == Post.Source.Platform.instagram) {
                val geoAtt = attachments.lastOrNull() as? GeoAttachment
                geoAtt?.style = 1
            }

            // A signer id of 0 means no signer; an id missing from the lookup also leaves the
            // signer null.
            val signerId = json.optInt("signer_id")
            val signer = if (signerId != 0) {
                currentProfilesAndGroups?.get(signerId)
            } else {
                null
            }

            // Appends a link to the replied-to wall post with a localized label; reply_post_id is
            // read with getInt, so a reply_owner_id without reply_post_id throws JSONException.
            if (json.has("reply_owner_id")) {
                val fullUrl = "https://vk.com/wall" + json.getInt("reply_owner_id") + "_" + json.getInt("reply_post_id")
                attachments.add(LinkAttachment(fullUrl, AppContextHolder.appContext.resources.getString(R.string.wall_post_reply), ""))
            }

            // Only the last entry of comments.list becomes the preview. An empty list asks for
            // index -1, optJSONObject returns null and the preview stays null.
            val commentJSON = json.optJSONObject("comments")
            val commentArr = commentJSON?.optJSONArray("list")
            var comment: CommentPreview? = null
            if (commentArr != null) {
                val arr = commentArr
                val commentJSON = arr.optJSONObject(arr.length() - 1)
                if (commentJSON != null) {
                    comment = CommentPreview.fromJson(commentJSON, currentProfilesAndGroups)
                }
            }

            val activityRaw = json.optJSONObject("activity");
            val activity = if (activityRaw != null) Activity.ActivityParser.parse(activityRaw, currentProfilesAndGroups) else null


            // The first copy_history entry becomes the repost and sets bit 32. A second entry is
            // parsed and replaces whatever repost the first one got from its own copy_history, so
            // the chain is cut at two levels from this call.
            var post: Post? = null
            val arr = json.optJSONArray("copy_history");
            if (arr != null) {
                val repost1 = arr.optJSONObject(0);
                if (repost1 != null) {
                    flags.setFlag(32, true)
                    post = parse(repost1, currentProfilesAndGroups, type)
                }

                val repost2 = arr.optJSONObject(1);
                if (repost2 != null) {
                    post?.repost = parse(repost2, currentProfilesAndGroups, type)
                }
            } else {
                post = null
            }

            val easyPromoteJson = json.optJSONObject("ads_easy_promote")
            val easyPromote = if (easyPromoteJson != null) {
                EasyPromote.parse(easyPromoteJson)
            } else {
                null
            }

            // Parameter order must match the constructor exactly; postType (not the type argument)
            // becomes the post's type.
            return Post(flags, ownerId, postId, creator, createdBy, signer, postDate, text, postType, parentPostId, zoomText, caption, attachments, comment, activity, post, countsPost, Source(sourceType, sourceUrl), markedAsAd, easyPromote, suggestSubscribe, awayParams, trackData)
        }

        /**
         * When any ThumbAttachment is present, only the first SnippetAttachment is swapped for a
         * LinkAttachment built from it. The list is then cut to ten items, dropping the tail; with
         * 12 items, indices 10 and 11 are removed. arrange then runs on what is left, in place.
         */
        private fun prepareAttachments(attachments: ArrayList<Attachment>) {
            if (attachments.firstOrNull { it is ThumbAttachment } != null) {
                val snippetIndex = attachments.indexOfFirst { it is SnippetAttachment }
                if (snippetIndex >= 0) {
                    val snippet = attachments[snippetIndex] as SnippetAttachment
                    attachments[snippetIndex] = LinkAttachment(snippet)
                }
            }
            if (attachments.size > 10) {
                attachments.subList(10, attachments.size).clear()
            }
            AttachmentParser.arrange(attachments)
        }

        /**
         * Reads the attachment count and attachments first, then every field in the exact order
         * serializeTo writes them; the constructor arguments are evaluated left to right, which
         * keeps the reads in that order.
         */
        @JvmField
        val CREATOR : Serializer.Creator<Post> = object : Serializer.Creator<Post> {
            override fun createFromSerializer(serializer: Serializer): Post {
                var size = serializer.readInt()
                val attachments = ArrayList<Attachment>(size)
                for (i in 0..size - 1) {
                    attachments.add(serializer.readStreamParcelable(Attachment::class.java.classLoader) as Attachment)
                }
                return Post(serializer.readStreamParcelable(Flags::class.java.classLoader) as Flags, serializer.readInt(), serializer.readInt(),
                        serializer.readStreamParcelable(Owner::class.java.classLoader) as Owner, serializer.readInt(),
                        serializer.readStreamParcelable(Owner::class.java.classLoader) as Owner?, serializer.readInt(), serializer.readString()!!,
                        serializer.readString(), serializer.readInt(), serializer.readBoolean(), serializer.readStreamParcelable(Caption::class.java.classLoader) as Caption?,
                        attachments, serializer.readStreamParcelable(CommentPreview::class.java.classLoader) as CommentPreview?,
                        serializer.readStreamParcelable(Activity::class.java.classLoader) as Activity?, serializer.readStreamParcelable(Post::class.java.classLoader) as Post?,
                        serializer.readStreamParcelable(Counters::class.java.classLoader) as Counters,
                        serializer.readStreamParcelable(Source::class.java.classLoader) as Source, serializer.readBoolean(), serializer.readStreamParcelable(EasyPromote::class.java.classLoader) as EasyPromote?,
                        serializer.readBoolean(), serializer.readBundle(Post::class.java.classLoader) as Bundle?, serializer.readStreamParcelable(TrackData::class.java.classLoader) as TrackData)
            }

            override fun newArray(size: Int): Array<Post?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The defaults reuse the original's objects, so unless an argument replaces them, the copy
         * shares the same attachments list, Flags, Counters and TrackData; a setLiked or
         * setCommentsCount on either post then changes both.
         */
        fun copyWith(post: Post, flags : Flags = post.flags, ownerId: Int = post.ownerId, postId: Int = post.postId,
                     publisher: Owner = post.publisher, createdBy: Int = post.createdBy, signer: Owner? = post.signer, date: Int = post.date,
                     text: String = post.text, type: String? = post.type, parentPostId: Int = post.parentPostId,
                     zoomText: Boolean = post.zoomText, caption: Caption? = post.caption,
                     attachments: ArrayList<Attachment> = post.attachments, comment: CommentPreview? = post.comment,
                     activity: Activity? = post.activity, repost: Post? = post.repost,
                     counters: Counters = post.counters, source: Source = post.source, markedAsAd : Boolean = post.markedAsAd,
                     easyPromote : Post.EasyPromote? = post.easyPromote, suggestSubscribe : Boolean = post.suggestSubscribe,
                     awayParams: Bundle? = post.awayParams, trackData: Post.TrackData = post.trackData) = Post(flags, ownerId, postId, publisher,
                createdBy, signer, date, text, type, parentPostId, zoomText, caption, attachments, comment, activity, repost, counters,
                source, markedAsAd, easyPromote, suggestSubscribe, awayParams, trackData)
    }
}
