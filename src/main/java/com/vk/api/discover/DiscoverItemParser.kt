/*
 * Turns one block of the discover reply into a DiscoverItem, using the profile, group and owner
 * tables that GetDiscover builds before parsing begins. Each optional part (hashtags, stories,
 * video, post, info card, crop rectangle, article list) is read on its own and left null when
 * absent. An item is dropped by returning null when its template is unknown or it has nothing to
 * display. postIndex lives on the instance, so posts get consecutive indices in the order the list
 * is parsed.
 */
package com.vk.api.discover

import android.graphics.Color
import android.graphics.RectF
import android.util.SparseArray
import com.vk.dto.common.Action
import com.vk.dto.common.Image
import com.vk.dto.common.VerifyInfo
import com.vk.dto.discover.DiscoverItem
import com.vk.dto.discover.HashTag
import com.vk.dto.discover.Info
import com.vk.dto.newsfeed.Owner
import com.vk.extensions.parseColorOrDefault
import org.json.JSONObject
import sova.api.Group
import sova.api.VideoFile
import sova.x.api.newsfeed.NewsfeedGet
import sova.app.utils.L
import sova.x.LatestNewsEntry
import sova.x.NewsEntry
import sova.x.TimeUtils
import sova.x.UserProfile
import sova.x.attachments.VideoAttachment
import sova.x.data.ResponseParser

class DiscoverItemParser(
        private val discover: GetDiscover,
        private val profiles: SparseArray<UserProfile>,
        private val groups: SparseArray<Group>,
        private val owners: SparseArray<Owner>
) : ResponseParser<DiscoverItem?> {

    /**
     * Counts post objects seen by this parser. It also advances when parsing the post fails,
     * because the increment is evaluated as an argument before parseEntry runs.
     */
    private var postIndex = 0

    override fun parse(j: JSONObject?): DiscoverItem? {
        return parseItem(j)
    }

    private fun parseItem(j: JSONObject?): DiscoverItem? {
        // An unknown or missing template ends parsing here with null, so the block is skipped.
        // getString throws when the key is missing.
        val template = DiscoverItem.fromServerName(j?.getString("template")) ?: return null
        val action = Action.fromJson(j?.optJSONObject("action"))
        var hashtags: ArrayList<HashTag>? = null
        val rawHashtags = j?.optJSONArray("hashtags")
        if (rawHashtags != null) {
            hashtags = ArrayList()
            for (i in 0 until rawHashtags.length()) {
                val rawHashtag = rawHashtags.optJSONObject(i) ?: continue
                // name, caption and track_code are read with getString, so a hashtag missing any
                // of them throws out of this method rather than skipping only that tag.
                val hashtag = HashTag(rawHashtag.getString("name"), rawHashtag.getString("caption"), Action.fromJson(rawHashtag.optJSONObject("action")), rawHashtag.getString("track_code"))
                hashtags.add(hashtag)
            }
        }
        // Gives null rather than an empty list when no stories were parsed.
        val stories = GetDiscover.loadStories(discover, j?.optJSONArray("stories"), profiles, groups)
        val title = j?.optString("title")
        val video = j?.optJSONObject("video")
        var videoAttach: VideoAttachment? = null
        if (video != null) {
            val videoFile = VideoFile(video)
            videoAttach = VideoAttachment(videoFile).apply {
                // Copies the author's photo onto the video from the shared owner table; if the
                // video's owner is not in the table the photo is set to null.
                this.video.ownerPhoto = owners[this.video.ownerId]?.photo
            }
        }
        val rawPost = j?.optJSONObject("post")
        var post : NewsEntry? = null
        if (rawPost != null) {
            try {
                // A post that fails to parse is logged, and the item goes on without a post.
                post = NewsfeedGet.parseEntry(rawPost, owners, "discover", TimeUtils.now(), postIndex++)
            } catch (e: Exception) {
                L.error(e)
            }
        }
        // Without a post the lookup uses key 0. Unless an owner was stored under 0, this falls
        // back to an empty VerifyInfo, so postOwnerVerifyInfo is never null.
        val postOwner = owners[post?.ownerId ?: 0]
        var verifyInfo = postOwner?.verifyInfo
        if (verifyInfo == null) {
            verifyInfo = VerifyInfo()
        }
        var info: Info? = null
        val rawInfo = j?.optJSONObject("info")
        if (rawInfo != null) {
            val infoTitle = rawInfo.optString("title")
            val infoText = rawInfo.optString("description")
            // Color.GRAY is the fallback handed to parseColorOrDefault for the info text colour.
            val textColor = rawInfo.optString("text_color").parseColorOrDefault(Color.GRAY)
            val infoImage = Image(rawInfo.optJSONArray("image"))
            val infoBg = Image(rawInfo.optJSONArray("background"))

            info = Info(infoTitle, infoText, textColor, infoImage, infoBg)
        }
        var cropRect: RectF? = null
        val rawCropRect = j?.optJSONObject("crop_rect")
        if (rawCropRect != null) {
            // Crop values are percentages that toFraction clamps into 0..1, and missing corners
            // default to the full image. For example, x=25 and a missing y, x2 and y2 give
            // RectF(0.25, 0, 1, 1); y2=150 clamps to 1.
            val x1 = PercentUtils.toFraction(rawCropRect.optDouble("x",0.0).toFloat(), 100.0f)
            val y1 = PercentUtils.toFraction(rawCropRect.optDouble("y",0.0).toFloat(), 100.0f)
            val x2 = PercentUtils.toFraction(rawCropRect.optDouble("x2", 100.0).toFloat(), 100.0f)
            val y2 = PercentUtils.toFraction(rawCropRect.optDouble("y2", 100.0).toFloat(), 100.0f)
            cropRect = RectF(x1, y1, x2, y2)
        }
        val trackCode = j?.optString("track_code")
        // Both a missing key and a null j give 0.
        val blockType = j?.optInt("block_type") ?: 0
        val blockId = j?.optInt("block_id") ?: 0
        var latest: ArrayList<LatestNewsEntry>? = null
        val rawLatest = j?.optJSONArray("articles")
        if (rawLatest != null) {
            latest = ArrayList()
            for (i in 0 until rawLatest.length()) {
                val rawLatestEntry = rawLatest.optJSONObject(i) ?: continue
                // Each article entry carries the block's track code and block type.
                val entry = LatestNewsEntry.fromJson(rawLatestEntry, trackCode, blockType)
                latest.add(entry)
            }
        }
        // A non-empty article list replaces any parsed post with an entry built from the articles.
        // An empty "articles" array keeps the post but still passes the empty list as articles.
        if (latest != null && latest.isNotEmpty()) {
            post = NewsEntry.create(blockType, blockId, trackCode, latest)
        }
        val hideSubscribe = j?.optBoolean("hide_subscribe") ?: false
        val hideActivity = j?.optBoolean("hide_activity") ?: false
        val hideComments = j?.optBoolean("hide_comments") ?: false
        val item = DiscoverItem(
                template = template,
                action = action,
                hashtags = hashtags,
                stories = stories,
                post = post,
                postOwnerVerifyInfo = verifyInfo,
                title = title,
                video = videoAttach,
                info = info,
                cropRect = cropRect,
                trackCode = trackCode,
                articles = latest,
                isHideSubscribe = hideSubscribe,
                isHideActivity = hideActivity,
                isHideComments = hideComments
        )

        // Items for which hasDisplayableContent is false become null.
        return if (item.hasDisplayableContent()) item else null
    }

}
