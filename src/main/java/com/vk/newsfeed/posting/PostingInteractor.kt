/*
 * Assembles wall post parameters and comment edit requests from posting DTOs, and keeps a
 * per-account flag, backed by default preferences, telling whether the user has groups to post as.
 * Both group-loading calls refresh that flag from the responses they map, and hasAdminGroupsSingle
 * reads it back with false as the fallback. Mention profiles are kept as one list under a single
 * SerializerCache key. Saving a profile replaces an entry with the same profile id or appends it,
 * and a lookup fails with IllegalArgumentException for an unknown id.
 */
package com.vk.newsfeed.posting

import android.text.TextUtils
import android.util.SparseArray

import com.vk.api.groups.GroupsGetExtended
import com.vk.api.wall.AbstractCommentRequest
import com.vk.api.wall.EditCommentParams
import com.vk.api.wall.GetPostingSettingsRequest
import com.vk.api.wall.PostParams
import com.vk.api.wall.TopicCommentParams
import com.vk.common.cache.SerializerCache
import com.vk.core.common.VkPaginationList
import com.vk.core.extensions.orFalse
import com.vk.core.extensions.values
import com.vk.core.preference.Preference
import com.vk.core.serialize.Serializer
import com.vk.core.util.RxUtil
import com.vk.dto.newsfeed.Owner
import com.vk.mention.MentionProfile
import com.vk.newsfeed.posting.dto.CommentRequest
import com.vk.newsfeed.posting.dto.PostRequest
import com.vk.newsfeed.posting.dto.PostingResult

import io.reactivex.b.g
import io.reactivex.b.h
import io.reactivex.j
import io.reactivex.q

import java.util.concurrent.Callable

import sova.x.api.models.Group
import sova.x.attachments.AttachmentParser
import sova.x.attachments.GeoAttachment
import sova.x.attachments.PendingAttachment
import sova.x.auth.AuthStorage
import sova.x.data.VKList
import sova.x.utils.L

class PostingInteractor private constructor() {

    /**
     * Evaluated once per instance, so the key keeps the account id that was current at first use.
     */
    private val haveAdminGroupKey: String by lazy {
        "adminGroups" + AuthStorage.current().id
    }

    /**
     * Stays null until the first read, so the getter goes to preferences only once.
     */
    private var cachedHasAdminGroups: Boolean? = null

    /**
     * Setting null, or the value already cached, is ignored, so repeated responses with the same
     * answer cause no preference write.
     */
    private var hasAdminGroups: Boolean?
        get() {
            if (cachedHasAdminGroups == null) {
                cachedHasAdminGroups = Preference.getDefault().getBoolean(haveAdminGroupKey, false)
            }
            return cachedHasAdminGroups
        }
        set(hasAdminGroups) {
            if (cachedHasAdminGroups != hasAdminGroups && hasAdminGroups != null) {
                cachedHasAdminGroups = hasAdminGroups
                Preference.getDefault().edit().putBoolean(haveAdminGroupKey, hasAdminGroups).apply()
            }
        }

    fun hasAdminGroupsSingle(): q<Boolean> = q.a(Callable<Boolean> { hasAdminGroups ?: false })

    /**
     * Requests groups for the "editor" and "wall" arguments and drops deactivated ones, while
     * keeping the server's totalCount and hasMore. The admin flag is set from whether this page
     * kept any group, so the most recently mapped page decides it.
     */
    fun loadEditorGroups(offset: Int, count: Int): j<VKList<Group>> =
            GroupsGetExtended(offset, count, "editor", "wall").toObservable()
                    .c(h<VkPaginationList<Group>, VKList<Group>> { o ->
                        val allGroups = VKList<Group>(o.totalCount, o.hasMore.orFalse())
                        for (group in o.items) {
                            if (!group.isDeactivated()) {
                                allGroups.add(group)
                            }
                        }
                        hasAdminGroups = !allGroups.isEmpty()
                        allGroups
                    })

    /**
     * Default arguments let callers omit the donut flags and coordinates. The admin flag follows
     * whether the response's groups list is empty.
     */
    fun getPostingSettings(allowDonut: Boolean = false, allowDonutForGroup: Boolean = false, latitude: Float = 0f, longitude: Float = 0f): j<PostingResult> =
            GetPostingSettingsRequest(allowDonut, allowDonutForGroup, latitude, longitude).toObservable()
                    .c(h<PostingResult, PostingResult> { d ->
                        hasAdminGroups = !d.groups.isEmpty()
                        d
                    })

    /**
     * Converts a PostRequest into wall API parameters. These are the owner id, an owner map, the
     * message, attachments, optional flags and location, and, for edits, the edit method and ids.
     */
    fun buildPostParams(re: PostRequest): PostParams {
        val targetObj = re.target

        // A missing or zero ownerId is derived from the target: user ids stay positive and other
        // targets are negated. For example, target id 42 that is not a user gives -42; with no
        // target the value stays 0.
        var ownerId = re.ownerId ?: 0
        if (ownerId == 0 && targetObj != null) {
            ownerId = if (targetObj.isUser()) targetObj.id else -targetObj.id
        }

        val target = re.target
        val fromGroup = re.isFromGroup
        val group = re.group
        val entry = re.editEntry
        val ownerToEdit = if (entry != null) entry.owner else null

        // Owners are keyed by id, with non-user targets stored under the negated id. The group's
        // name, photo and verifyInfo are used when re.group is set; otherwise the target's own
        // name and photo are used.
        val ownerMap = SparseArray<Owner>()
        if (target != null && !target.isUser()) {
            val ownerGroupId = -target.id
            ownerMap.append(ownerGroupId, if (group != null) Owner(ownerGroupId, group.name, group.photo, group.verifyInfo) else Owner(ownerGroupId, target.name, target.photo))
        }

        // When editing, the entry's owner is added under its own id.
        if (ownerToEdit != null) {
            ownerMap.append(ownerToEdit.id, ownerToEdit)
        }

        // The current account is added when the post is not from a group, or when no owner with a
        // positive id is in the map yet.
        if (!fromGroup || ownerMap.values().none { it.id > 0 }) {
            val auth = AuthStorage.current()
            val owner = Owner(auth.id, auth.name, auth.photo, auth.verifyInfo)
            owner.flags = auth.flags

            ownerMap.append(owner.id, owner)
        }

        val postParams = PostParams(ownerMap)

        val attachments = AttachmentParser.sorted(re.attachments)
        // Walking backwards lets removeAt drop geo attachments without shifting indices not yet
        // visited; location is sent separately below.
        var i = attachments.size - 1
        while (i >= 0) {
            if (attachments[i] is GeoAttachment) {
                attachments.removeAt(i)
            }
            --i
        }

        postParams.param("message", re.message)
        // When no attachments remain, a single space is sent instead of an empty join.
        postParams.param("attachments", if (attachments.isEmpty()) " " else TextUtils.join(",", attachments))
        // This sends the id derived above, not the raw re.ownerId.
        postParams.param("owner_id", ownerId)

        if (re.isFriendsOnly) {
            postParams.param("friends_only", 1)
        }

        if (re.isExportFacebook) {
            // Appends to any non-empty services value already in the params, so enabling both
            // exports yields "facebook,twitter".
            val services: String = if (postParams.params.containsKey("services")) {
                val servicesPrev = postParams.params["services"]
                if (servicesPrev != null && servicesPrev.length != 0) {
                    postParams.params["services"] as String + ",facebook"
                } else {
                    "facebook"
                }
            } else {
                "facebook"
            }

            postParams.param("services", services)
        }

        if (re.isExportTwitter) {
            // Same merge as above; running after the Facebook block is what puts twitter second.
            val services: String = if (postParams.params.containsKey("services")) {
                val servicesPrev = postParams.params["services"]
                if (servicesPrev != null && servicesPrev.length != 0) {
                    postParams.params["services"] as String + ",twitter"
                } else {
                    "twitter"
                }
            } else
                "twitter"
            postParams.param("services", services)
        }
        // signed is sent only together with from_group, as "1" or "0".
        if (re.isFromGroup) {
            val signed = re.isSigned
            postParams.param("from_group", 1)
            postParams.param("signed", if (signed) "1" else "0")
        }

        if (re.isMarkedAsAds) {
            postParams.param("mark_as_ads", "1")
        }

        // Negative ids such as -1 are not sent.
        if (re.situationalSuggestId >= 0) {
            postParams.param("situational_suggest_id", re.situationalSuggestId)
        }

        // close_comments is always sent, as "1" or "0", unlike the neighbouring flags, which are
        // added only when set.
        if (re.isCommentsClosed) {
            postParams.param("close_comments", "1")
        } else {
            postParams.param("close_comments", "0")
        }

        if (re.isNotificationsMuted) {
            postParams.param("mute_notifications", "1")
        }

        val publishDate = re.publishDate
        if (publishDate != null) {
            // Date.time is in milliseconds and the value sent is in seconds, so 1500000000000
            // becomes 1500000000.
            postParams.param("publish_date", publishDate.time / 1000)
        }

        val location = re.geo

        if (location != null) {
            // A positive placeId is sent alone; otherwise the raw coordinates are sent as strings.
            if (location.placeId <= 0) {
                postParams.param("lat", location.latitude.toString())
                postParams.param("long", location.longitude.toString())
            } else {
                postParams.param("place_id", location.placeId)
            }
        }

        if (entry != null) {
            // For comment edits, the entry's postId, retweetText and parentId fields are read as
            // the comment id, type and parent object id.
            if (re.isEditComment) {
                val commentId = entry.postId
                val type = entry.retweetText
                val oid = entry.parentId

                postParams.setMethod("execute.editComment")
                postParams.param("comment_id", commentId)
                postParams.param("type", type)
                postParams.param("parent_object_id", oid)
            } else {
                // A postponed post keeps the method PostParams starts with but still gets post_id.
                if (!re.isPostponed) {
                    postParams.setMethod("execute.wallEdit")
                }
                postParams.param("post_id", entry.postId)
            }
        }

        val ref = re.ref
        if (ref != null) {
            postParams.param("ref", ref)
        }

        return postParams
    }

    /**
     * Writes the id and then three strings. createFromSerializer must read them in this same
     * order, and null strings read back as empty.
     */
    private class SerializableMentionProfile(val profileId: Int, val name: String, val screenName: String, val photoUrl: String) : Serializer.StreamParcelableAdapter() {

        constructor(mentionProfile: MentionProfile) : this(mentionProfile.id, mentionProfile.name, mentionProfile.screenName, mentionProfile.photoUrl)

        override fun serializeTo(s: Serializer) {
            s.writeInt(profileId)
            s.writeString(name)
            s.writeString(screenName)
            s.writeString(photoUrl)
        }

        companion object {
            @JvmField
            val CREATOR: Serializer.Creator<SerializableMentionProfile> = object : Serializer.Creator<SerializableMentionProfile> {
                override fun createFromSerializer(s: Serializer): SerializableMentionProfile? {
                    return SerializableMentionProfile(s.readInt(), s.readString() ?: "", s.readString() ?: "", s.readString() ?: "")
                }

                override fun newArray(size: Int): Array<SerializableMentionProfile?> = arrayOfNulls(size)
            }
        }
    }

    companion object {

        /**
         * Starts null; with a private constructor only code inside this class can create an
         * instance.
         */
        @JvmStatic
        var instance: PostingInteractor? = null

        @JvmStatic
        fun saveMentionProfile(mentionProfile: MentionProfile) {
            // The first lambda copies the stored list into a mutable one. The second replaces the
            // profile with the same id, or appends a new one, and writes the whole list back. A
            // failed write is logged and swallowed, and the RxUtil.logError() handler is passed
            // for other errors.
            SerializerCache.get<SerializableMentionProfile>("mentionProfiles")
                    .c(h<List<SerializableMentionProfile>, MutableList<SerializableMentionProfile>> { it.toMutableList() })
                    .a(g<MutableList<SerializableMentionProfile>> { profilesList ->
                        val profile = SerializableMentionProfile(mentionProfile)

                        val found = profilesList.indexOfFirst { it.profileId == mentionProfile.id }
                        if (found >= 0) {
                            profilesList[found] = profile
                        } else {
                            profilesList.add(profile)
                        }

                        try {
                            SerializerCache.put("mentionProfiles", profilesList)
                        } catch (ex: Exception) {
                            L.d(ex)
                        }
                    }, RxUtil.logError())
        }

        @JvmStatic
        @Throws(IllegalArgumentException::class)
        fun getMentionProfile(profileId: Int): j<MentionProfile> =
                SerializerCache.get<SerializableMentionProfile>("mentionProfiles")
                        .c(h<List<SerializableMentionProfile>, MentionProfile> { profiles ->
                            val profile = profiles.firstOrNull { it.profileId == profileId }
                                    ?: throw IllegalArgumentException("Profile with id=$profileId not found")
                            // Fields that are not stored in the cache are passed as an empty
                            // string.
                            MentionProfile(profile.profileId, profile.name, "", profile.screenName, profile.photoUrl)
                        })

        @JvmStatic
        fun buildCommentParams(re: CommentRequest): AbstractCommentRequest<*>? {
            // attachments that are not ready yet block the edit
            if (re.attachments.any { it is PendingAttachment }) {
                return null
            }

            // Sorts re.attachments in place; the same sorted list is then copied into the comment
            // and joined below.
            AttachmentParser.sort(re.attachments)
            // A null comment or null text also returns null, but only after the attachments have
            // already been sorted in place.
            val comment = re.comment ?: return null
            val entry = re.entry

            // Clearing first keeps the comment's list from holding the old and new attachments
            // together.
            comment.attachments?.clear()
            comment.attachments?.addAll(re.attachments)
            comment.text = re.text

            // Falls back to group id 0 when the entry, its extras or the key is missing.
            val gid = entry?.extras?.getInt("group_id", 0) ?: 0
            val oid = comment.id
            val message = comment.text ?: return null

            // Type 17 builds an EditCommentParams with message and owner_id. Any other type builds
            // a TopicCommentParams with text, topic_id and group_id.
            val rq: AbstractCommentRequest<*> = if (re.type == 17) EditCommentParams() else TopicCommentParams()
            val attached = re.attachments
            rq.param("attachments", if (attached.isEmpty()) " " else TextUtils.join(",", attached))

            if (re.type == 17) {
                rq.param("message", message)
                rq.commentId(oid).param("owner_id", gid)
            } else {
                val topicId = entry?.extras?.getInt("topic_id", 0) ?: 0

                rq.param("text", message)
                val commentRequest = rq.commentId(oid)
                commentRequest.param("topic_id", topicId)
                commentRequest.param("group_id", gid)
            }

            return rq
        }
    }
}
