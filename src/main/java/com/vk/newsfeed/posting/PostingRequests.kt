/*
 * Builds the server requests used by the posting screen: a wall post or edit call from
 * PostingParams, a comment edit call from CommentEditParams, and observables that load posting
 * settings and the groups the user edits. buildEditPostRequest first collects the owners shown
 * with the post into a SparseArray, then adds each parameter by name. The method parameter, when
 * set, switches the call to an execute or board method. One shared instance is kept in the
 * companion and read or replaced through getInstance and setInstance.
 */
package com.vk.newsfeed.posting

import android.text.TextUtils
import android.util.SparseArray
import com.vk.api.groups.GroupsGet
import com.vk.api.misc.EditComment
import com.vk.api.misc.PostingSettings
import com.vk.api.misc.WallPost
import com.vk.common.VkPaginationList
import com.vk.core.extensions.values
import com.vk.dto.newsfeed.Owner
import com.vk.newsfeed.posting.dto.CommentEditParams
import com.vk.newsfeed.posting.dto.PostingParams
import com.vk.newsfeed.posting.dto.PostingSettingsData
import io.reactivex.Observable
import io.reactivex.functions.Function
import sova.api.Group
import sova.x.attachments.Attachment
import sova.x.attachments.PollAttachment
import sova.x.auth.AuthSession
import sova.x.data.VKList

class PostingRequests {
    /**
     * Turns PostingParams into one WallPost in a fixed order: owners, text, attachments, owner,
     * visibility, cross-posting services, group signing, ads flag, suggestion id, comment closing,
     * schedule and location. The fields that choose between create, edit and comment edit come
     * last.
     */
    fun buildEditPostRequest(params: PostingParams): WallPost {
        val target = params.target
        // A missing ownerId counts as 0, and then the target decides it. A peer keeps its id;
        // anything else is a group and gets the negated id, so target id 5 gives owner_id -5. An
        // explicit non-zero ownerId wins over the target.
        var ownerId = params.ownerId ?: 0
        if (ownerId == 0 && target != null) {
            ownerId = if (target.isPeer) target.id else -target.id
        }
        val fromGroup = params.isFromGroup
        val group = params.group
        val entry = params.entry
        val owner = entry?.author
        // Keyed by owner id, with negative keys for groups and positive ones for users; the
        // hasUsers check below relies on that sign.
        val partOwners = SparseArray<Owner>()
        if (target != null && !target.isPeer) {
            val groupId = -target.id
            // Profile data from params.group is preferred. Without it, the target's own name and
            // photo are used and verify info is false.
            val owner1: Owner = group?.let {
                Owner(groupId, it.name, it.photo, it.verifyInfo)
            } ?: Owner(groupId, target.name, target.photo, false)
            partOwners.append(groupId, owner1)
        }
        if (owner != null) {
            partOwners.append(owner.id, owner)
        }
        // hasUsers is true only when a positive-id owner, in practice the entry author, is listed.
        // The current profile is added unless the post is from a group and already lists a user,
        // so a non-group post always carries the current user.
        var hasUsers = partOwners.values().any { it.id > 0 }
        if (!fromGroup || !hasUsers) {
            val currentUser = AuthSession.current().profile
            val currentUserOwner = Owner(
                currentUser.uid,
                currentUser.fullName,
                currentUser.photo,
                currentUser.verifyInfo
            )
            partOwners.append(currentUserOwner.id, currentUserOwner)
        }
        val w = WallPost(partOwners)
        w.param("message", params.text)

        val attachments = ArrayList(params.attachments)
        // An empty list is sent as a single space rather than an empty value. Otherwise the
        // attachments are joined into a comma list, each converted through its toString.
        w.param("attachments", if (attachments.isEmpty()) " " else TextUtils.join(",", attachments))
        w.param("owner_id", ownerId)
        if (params.isFriendsOnly) {
            w.param("friends_only", 1)
        }
        // services accumulates a comma list. With both flags set, facebook is written first and
        // twitter is appended, giving facebook,twitter.
        if (params.isFacebook) {
            w.param(
                "services",
                if (!w.params.containsKey("services") || w.params["services"].isNullOrEmpty()
                ) "facebook"
                else w.params["services"].toString() + ",facebook"
            )
        }
        if (params.isTwitter) {
            w.param(
                "services",
                if (!w.params.containsKey("services") || w.params["services"].isNullOrEmpty()
                ) "twitter"
                else w.params["services"].toString() + ",twitter"
            )
        }
        if (fromGroup) {
            val isSigned = params.isSigned
            w.param("from_group", 1)
            // signed is sent only for group posts, as the string 1 or 0.
            w.param("signed", if (isSigned) "1" else "0")
        }
        if (params.isMarkAsAds) {
            w.param("mark_as_ads", "1")
        }
        // A negative suggestion id means none, so the parameter is left out; values of 0 and up
        // are sent.
        if (params.getSituationalSuggestId() >= 0) {
            w.param("situational_suggest_id", params.getSituationalSuggestId())
        }
        // close_comments is sent in both states, as 1 or 0, and is never left out.
        if (params.isCloseComments) {
            w.param("close_comments", "1")
        } else {
            w.param("close_comments", "0")
        }

        params.publishDate?.let {
            // Milliseconds are truncated to whole seconds, so a time of 1500 ms is sent as 1.
            w.param("publish_date", it.time / 1000)
        }

        params.geoAttachment?.let{ geo ->
            if (geo.placeId <= 0) {
                val lat = geo.latitude
                val lon = geo.longitude
                w.param("lat", lat.toString())
                w.param("long", lon.toString())
            } else {
                w.param("place_id", geo.placeId)
            }
        }
        val post = params.entry
        // Without an entry, no method or id is set here and the request keeps WallPost's own
        // method. A comment edit takes its id, type and parent object id from the entry's postId
        // and extras. A post edit adds post_id and switches to execute.wallEdit unless isPostOnly
        // is true.
        if (post != null) {
            if (params.isCommentEdit()) {
                val commentId = post.postId
                val type = post.extras.getString("type")
                val parentObjectId = post.extras.getInt("parent_object_id")
                w.param("method", "execute.editComment")
                w.param("comment_id", commentId)
                w.param("type", type)
                w.param("parent_object_id", parentObjectId)
            } else {
                if (params.isPostOnly().not()) {
                    w.param("method", "execute.wallEdit")
                }
                w.param("post_id", post.postId)
            }
        }
        return w
    }

    companion object {
        /**
         * Nullable, process-wide and set from outside. Nothing here creates it, so getInstance
         * returns null until setInstance is called.
         */
        private var instance: PostingRequests? = null

        fun getInstance(): PostingRequests? {
            return instance
        }

        fun setInstance(requests: PostingRequests?) {
            instance = requests
        }

        /**
         * Loads the posting settings. The arguments are ignored; the request is always built with default values.
         */
        fun loadPostingSettings(requests: PostingRequests,
                                loadTumblrAccounts: Boolean,
                                loadTwitterAccounts: Boolean,
                                lat: Float,
                                lng: Float,
                                radius: Int): Observable<PostingSettingsData?> {
            return PostingSettings(false, false, 0.0f, 0.0f).toObservable()
        }

        /**
         * Loads one page of groups with the editor filter and the wall field. It then copies the
         * page into a VKList with the same count and hasMore but without hidden groups, so the
         * list may hold fewer items than its count reports.
         */
        fun loadEditorGroups(offset: Int, count: Int): Observable<VKList<Group>> {
            val filter = object : Function<VkPaginationList<Group>, VKList<Group>> {
                override fun apply(items: VkPaginationList<Group>) =
                    VKList<Group>(items.count, items.hasMore).apply {
                        for (group in items.items) {
                            if (!group.isHidden) {
                                add(group)
                            }
                        }
                    }
            }
            return GroupsGet(offset, count, "editor", "wall")
				.toObservable()
                .map(filter)
        }

        /**
         * Builds the request for editing a comment.
         * Returns null if a poll is attached, if there is no comment or if the comment has no text.
         */
        fun buildEditCommentRequest(params: CommentEditParams): EditComment? {
            val attachments = params.attachments

            // This returns before anything is copied, so neither params nor the
            // comment is changed when a poll is present.
            if (attachments.any { it is PollAttachment }) {
                return null
            }

            // Once past the poll check, the comment in params is changed in place before any
            // request field is filled. Its attachment list, if it has one, is replaced by the new
            // attachments, and its text is overwritten.
            params.comment?.let { comment ->
                comment.attachments?.apply {
                    clear()
                    addAll(attachments)
                }
                comment.text = params.text
            }

            val request = EditComment()
            request.param("attachments", if (attachments.isEmpty()) " " else TextUtils.join(",", attachments))
            // group_id comes from the entry extras and is 0 when the entry or the key is missing.
            // It is sent as owner_id for type 17 and as group_id for board comments.
            val groupId = params.entry?.extras?.getInt("group_id", 0) ?: 0
            params.comment?.let { comment ->
                val commentId = comment.postId
                // The text was just copied from params.text, so a null params.text ends here with
                // null even though the comment has already been changed.
                val text = comment.text ?: return null
                // Type 17 uses the request's default method with message and owner_id; every other
                // type sends text, topic_id and group_id.
                if (params.type == 17) {
                    request.param("message", text)
                    request.withCommentId(commentId).param("owner_id", groupId)
                } else {
                    // any other type is a comment in a board topic
                    val topicId = params.entry?.extras?.getInt("topic_id", 0) ?: 0
                    request.param("method", "board.editComment")
                    request.param("text", text)
                    val withId = request.withCommentId(commentId)
                    withId.param("topic_id", topicId)
                    withId.param("group_id", groupId)
                }
                return request
            }
            return null
        }
    }
}
