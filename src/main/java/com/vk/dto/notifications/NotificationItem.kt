/*
 * Holds one notification entry, built either by parse from a JSON object plus related lookup data,
 * or by CREATOR from a stream. When parse builds an entity it resolves the entity's object id
 * against that data into a profile, group, photo, video, app or image. Header and body text are
 * finished at construction by filling the {date} placeholder and replacing emoji. Footer text is
 * rebuilt on each call, and the expanded body is built lazily once expandDate has been called.
 * serializeTo writes only the fourteen constructor values, so derived text is recomputed whenever
 * CREATOR rebuilds an item.
 */
package com.vk.dto.notifications

import android.content.Context
import com.vk.core.serialize.Serializer
import com.vk.dto.common.NotificationImage
import com.vk.emoji.EmojiManager
import sova.x.GlobalText
import sova.x.R
import sova.x.TimeUtils
import sova.x.UserProfile
import sova.x.VKApplication
import org.json.JSONObject

/**
 * Constructor values are the raw server data; every display string below is derived from header,
 * rawText and footer rather than stored.
 */
class NotificationItem(
    val id: String,
    val date: Int,
    val mainEntity: NotificationEntity?,
    private val iconType: String?,
    val iconUrl: String?,
    private val header: String?,
    private val rawText: String?,
    private val footer: String?,
    val additionalEntity: NotificationEntity?,
    val attachments: ArrayList<NotificationEntity>?,
    val action: NotificationAction?,
    val buttons: ArrayList<NotificationButton>?,
    val settingsButton: NotificationButton?,
    val hideButtons: ArrayList<NotificationButton>?
) :
    Serializer.StreamParcelableAdapter() {
    /**
     * Pair of optional string resource ids; only textResId is resolved here, while titleResId is
     * exposed for callers to resolve.
     */
    class CompletedAction(
        val titleResId: Int?,
        private val textResId: Int?
    ) {
        /**
         * Returns null when no text resource was given, so callers must handle a missing line.
         */
        fun getText(context: Context): CharSequence? {
            return if (textResId != null) context.resources.getString(textResId) else null
        }

        /**
         * Equal only when both resource ids match, with null matching null.
         */
        override fun equals(o: Any?): Boolean {
            if (this === o) return true
            if (o?.javaClass != javaClass) return false
            val action = o as CompletedAction
            if (titleResId != action.titleResId) return false
            return if (textResId != action.textResId) false else true
        }

        /**
         * Null ids count as 0, so titleResId null with textResId 5 hashes to 31 * 0 + 5 = 5.
         */
        override fun hashCode(): Int {
            var result: Int = titleResId ?: 0
            val textHash = textResId ?: 0
            result =
                31 * result + textHash
            return result
        }
    }

    /**
     * Formatted once at construction and used only by equals and hashCode, so two items with the
     * same date compare equal through this field.
     */
    private val dateString: String? =
        TimeUtils.formatDate(date, VKApplication.appContext.resources)
    /**
     * Header and text are built once at construction and need VKApplication.appContext to be ready;
     * the date is capitalized in both.
     */
    val headerText: CharSequence? =
        if (header != null) EmojiManager.getInstance(VKApplication.appContext)
            .replaceEmoji(GlobalText.format(insertDate(header, true))) else null
    /**
     * Unlike headerText and the expanded text, the body also goes through GlobalText.prepare
     * before formatting.
     */
    val text: CharSequence? =
        if (rawText != null) EmojiManager.getInstance(VKApplication.appContext)
            .replaceEmoji(GlobalText.format(GlobalText.prepare(insertDate(rawText, true)))) else null
    /**
     * Not written by serializeTo, so an item rebuilt by CREATOR starts with this null.
     */
    var completedAction: CompletedAction? = null
    /**
     * Set only by expandDate and never cleared; it is also left out of serialization.
     */
    private var dateExpanded = false
    /**
     * Footer keeps the date's first letter as formatted, because insertDate is called with false,
     * and the result is rebuilt on every call instead of cached.
     */
    fun getFooterText(): CharSequence? {
        return if (footer != null) EmojiManager.getInstance(VKApplication.appContext).replaceEmoji(
            GlobalText.format(insertDate(footer, false))
        ) else null
    }

    /**
     * Cache for expandedTextNonThreading, filled on the first read after expandDate.
     */
    private var expandedText: CharSequence? = null

    // Replaces the "{date}" placeholder with the formatted date, optionally capitalizing its first letter
    private fun insertDate(sourceText: String?, replaceFirstSymbol: Boolean): String? {
        // Text without the placeholder, or null text, is returned as is without formatting the
        // date.
        if (sourceText != null && sourceText.contains("{date}")) {
            var date = TimeUtils.formatDate(this.date, VKApplication.appContext.resources)
            // An empty or null formatted date returns the source unchanged, leaving the literal
            // {date} in it. With capitalizing on and a formatted value such as "today", the result
            // is "Today". A one-character date is never capitalized because of the length check.
            date = if (date == null || date.isEmpty()) return sourceText else if (replaceFirstSymbol && sourceText.contains(
                    "{date}"
                ) && date.length > 1
            ) date.substring(0, 1).capitalize() + date.substring(
                1
            ) else date
            // Every occurrence of the placeholder is replaced, not just the first.
            return sourceText.replace("{date}", date)
        }
        return sourceText
    }

    /**
     * Write order must match the read order in CREATOR exactly: string, int, entity, five strings,
     * entity, entity list, action, button list, button, button list.
     */
    override fun serializeTo(s: Serializer) {
        s.writeString(id)
        s.writeInt(date)
        s.writeStreamParcelable(mainEntity)
        s.writeString(iconType)
        s.writeString(iconUrl)
        s.writeString(header)
        s.writeString(rawText)
        s.writeString(footer)
        s.writeStreamParcelable(additionalEntity)
        s.writeTypedList(attachments)
        s.writeStreamParcelable(action)
        s.writeTypedList(buttons)
        s.writeStreamParcelable(settingsButton)
        s.writeTypedList(hideButtons)
    }

    /**
     * Only flips the flag; the expanded text itself is built on the next read of
     * expandedTextNonThreading.
     */
    fun expandDate() {
        dateExpanded = true
    }

    /**
     * Before expandDate it returns the eagerly built text. After expandDate it returns the cached
     * expanded text, which skips GlobalText.prepare.
     */
    val expandedTextNonThreading: CharSequence?
        get() =
            if (dateExpanded) {
                // Built at most once; a null rawText yields null, and that null is recomputed on
                // later reads because null also marks the cache as empty.
                if (expandedText == null) {
                    expandedText =
                        if (rawText != null) EmojiManager.getInstance(VKApplication.appContext)
                            .replaceEmoji(GlobalText.format(insertDate(rawText, true))) else null
                }
                expandedText
            } else text

    /**
     * True for any non-empty iconUrl or the "custom" type. An empty string from JSON parsing
     * counts as no URL.
     */
    fun shouldHideIcon(): Boolean {
        return !iconUrl.isNullOrEmpty() || iconType == "custom"
    }

    /**
     * Returns 0 both when the icon is hidden and when iconType matches no known type, so callers
     * cannot tell those cases apart by the value.
     */
    val iconResource: Int
        get() {
            if (shouldHideIcon()) return 0
            return when (iconType) {
                "invite_app" -> R.drawable.ic_not_invite_game_20
                "wall" -> R.drawable.ic_not_wall_20
                "reply" -> R.drawable.ic_not_reply_20
                "comment" -> R.drawable.ic_not_comment_20
                "like" -> R.drawable.ic_not_like_20
                "mention" -> R.drawable.ic_not_mention_20
                "repost" -> R.drawable.ic_not_repost_20
                "follow" -> R.drawable.ic_not_follow_20
                "gift" -> R.drawable.ic_not_gift_20
                "interesting" -> R.drawable.ic_not_interesting_20
                "birthday" -> R.drawable.ic_not_birthday_20
                "event" -> R.drawable.ic_not_event_20
                "friend_found" -> R.drawable.ic_not_friend_found_20
                "friend_accepted" -> R.drawable.ic_not_friend_accepted_20
                "friend_suggest" -> R.drawable.ic_not_friend_suggest_20
                "invite_group" -> R.drawable.ic_not_invite_group_20
                "ads" -> R.drawable.ic_not_ads_20
                "suggested_post_published" -> R.drawable.ic_not_suggested_post_published_20
                "transfer_votes" -> R.drawable.ic_not_transfer_votes_20
                "transfer_money" -> R.drawable.ic_not_transfer_money_20
                "transfer_money_cancelled" -> R.drawable.ic_not_transfer_money_cancelled_20
                "story_reply" -> R.drawable.ic_not_story_reply_20
                "cancel" -> R.drawable.ic_not_cancel_20
                "new_post" -> R.drawable.ic_not_new_post_20
                "message" -> R.drawable.ic_not_message_20
                "photo_tag" -> R.drawable.ic_not_photo_tag_20
                "live" -> R.drawable.ic_not_live_20
                "invite_group_accepted" -> R.drawable.ic_not_invite_group_accepted_20
                else -> 0
            }
        }

    /**
     * True only for the two money-transfer icon types; a cancelled transfer counts too.
     */
    val isMoneyTransfer: Boolean
        get() = iconType == "transfer_money" || iconType == "transfer_money_cancelled"

    override fun toString(): String {
        return "NotificationItem(id=$id)"
    }

    /**
     * Looser than equals: only id and date are compared, so the same notification after expansion
     * or a completed action is the same item but not equal.
     */
    fun isSameItem(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        val item = other as NotificationItem
        if (id != item.id) return false
        return if (date != item.date) false else true
    }

    /**
     * Besides id and date, this also compares the formatted date, the expansion flag and the
     * completed action, so those state changes make two copies unequal.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o?.javaClass != javaClass) return false
        val that = o as NotificationItem
        if (id != that.id) return false
        if (date != that.date) return false
        if (dateString != that.dateString) return false
        if (dateExpanded != that.dateExpanded) return false
        return if (completedAction != that.completedAction) false else true
    }

    /**
     * Uses the same fields as equals. A null dateString or completedAction contributes 0 to the
     * running 31-based hash.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + date
        result =
            31 * result + (if (dateString?.hashCode() == null) 0 else dateString.hashCode())
        result =
            31 * result + dateExpanded.hashCode()
        result =
            31 * result + if (completedAction?.hashCode() == null) 0 else completedAction.hashCode()
        return result
    }

    companion object {
        /**
         * Exposed as a static field so stream readers can find the creator.
         */
        @JvmField
        val CREATOR: Serializer.Creator<NotificationItem> = object : Serializer.CreatorAdapter<NotificationItem>() {
            // Argument order mirrors serializeTo; id must have been written non-null or the !!
            // throws.
            override fun createFromSerializer(serializer: Serializer): NotificationItem {
                return NotificationItem(
                    serializer.readString()!!,
                    serializer.readInt(),
                    serializer.readStreamParcelable(NotificationEntity::class.java.classLoader) as NotificationEntity?,
                    serializer.readString(),
                    serializer.readString(),
                    serializer.readString(),
                    serializer.readString(),
                    serializer.readString(),
                    serializer.readStreamParcelable(NotificationEntity::class.java.classLoader) as NotificationEntity?,
                    serializer.createTypedArrayList(NotificationEntity.CREATOR),
                    serializer.readStreamParcelable(NotificationAction::class.java.classLoader) as NotificationAction?,
                    serializer.createTypedArrayList(NotificationButton.CREATOR),
                    serializer.readStreamParcelable(NotificationButton::class.java.classLoader) as NotificationButton?,
                    serializer.createTypedArrayList(NotificationButton.CREATOR)
                )
            }

            override fun newArray(i: Int): Array<NotificationItem?> {
                return arrayOfNulls(i)
            }
        }

        /**
         * org.json optString returns an empty string for a missing key and optInt returns 0, so
         * absent text fields become "" rather than null here.
         */
        fun parse(json: JSONObject, data: NotificationsRelatedData): NotificationItem {
            // Builds an entity from type, object_id and an optional action, then attaches its
            // referenced object from the related data by kind.
            @Suppress("NAME_SHADOWING") val entityFromJson = { entityJson: JSONObject ->
                val entity = NotificationEntity(
                    entityJson.optString("type"),
                    entityJson.optString("object_id"),
                    if (entityJson.has("action")) NotificationAction.parse(
                        entityJson.optJSONObject("action"), data
                    ) else null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
                )
                if (entity.isUser()) {
                    // A missing map or id leaves the entity's object null rather than failing.
                    entity.setObject(data.profiles?.get(entity.objectId))
                } else if (entity.isGroup()) {
                    entity.setObject(data.groups?.get(entity.objectId))
                } else if (entity.isPhoto()) {
                    entity.setObject(data.photos?.get(entity.objectId))
                } else if (entity.isVideo()) {
                    entity.setObject(data.videos?.get(entity.objectId))
                } else if (entity.isImage()) {
                    // Images carry their data inline in "image_object" instead of coming from the
                    // related data.
                    entity.setObject(NotificationImage.fromJson(entityJson.optJSONArray("image_object")))
                } else if (entity.isApp()) {
                    entity.setObject(data.apps?.get(entity.objectId))
                }
                val photo = entity.photo
                if (photo != null) {
                    // Photo owners with positive ids come from profiles. Negative ids are groups
                    // looked up by the absolute value, so owner -42 reads groups["42"] and is
                    // wrapped in a UserProfile.
                    val owner = entity.photo?.let { photo ->
                            if (photo.ownerId > 0) {
                                data.profiles?.get(photo.ownerId.toString())
                            } else {
                                data.groups?.get((-photo.ownerId).toString())?.let { UserProfile(it) }
                            }}
                    // Assigned even when no owner was found, which sets the user to null.
                    photo.user = owner
                }
                if (entity.video != null) {
                    // Same positive/negative owner lookup as for photos.
                    val info = entity.video?.let { file ->
                        if (file.ownerId > 0) data.profiles?.get(file.ownerId.toString()) else data.groups?.get(
                            (-file.ownerId).toString()
                        )?.let { UserProfile(it) }
                    }
                    // Owner name and photo are copied only when the lookup succeeds; otherwise the
                    // video keeps its existing values.
                    if (info != null) {
                        entity.video?.ownerName = info.fullName
                        entity.video?.ownerPhoto = info.photo
                    }
                }
                entity
            }
            // Parses a top-level action with the same related data used for entities.
            @Suppress("NAME_SHADOWING") val entityFromJson1 = { json: JSONObject ->
                NotificationAction.parse(json, data)
            }
            // Builds a button from label, style and the action object nested under "action".
            @Suppress("NAME_SHADOWING") val entityFromJson2 = { json: JSONObject ->
                NotificationButton(
                    json.optString("label"),
                    json.optString("style"),
                    NotificationAction.parse(json.optJSONObject("action"), data)
                )
            }
            // Missing objects give null entities, actions and buttons. Missing arrays give null
            // lists, while present arrays always give a list, possibly empty.
            return NotificationItem(
                json.optString("id"),
                json.optInt("date"),
                json.optJSONObject("main_item")?.let { json -> entityFromJson(json) },
                json.optString("icon_type"),
                json.optString("icon_url"),
                json.optString("header"),
                json.optString("text"),
                json.optString("footer"),
                json.optJSONObject("additional_item")?.let { json -> entityFromJson(json) },
                json.optJSONArray("attachments")?.let { array ->
                    val copyList = arrayListOf<NotificationEntity>()
                    // Non-object array elements make optJSONObject return null and are skipped, so
                    // list indexes need not match the JSON array.
                    for (i in 0 until array.length()) { array.optJSONObject(i)?.let { json -> entityFromJson(json).also { copyList.add(it) } } }
                    copyList
                },
                json.optJSONObject("action")?.let { json -> entityFromJson1(json) },
                json.optJSONArray("buttons")?.let { array ->
                    val buttonsList = arrayListOf<NotificationButton>()
                    array.let { array1 ->
                        for (i in 0 until array1.length()) { array1.optJSONObject(i)?.let { json -> entityFromJson2(json).also { buttonsList.add(it) } } }
                    }
                    buttonsList
                },
                json.optJSONObject("settings_button")?.let { json -> entityFromJson2(json) },
                json.optJSONArray("hide_buttons")?.let { array ->
                    val hideButtonsList = arrayListOf<NotificationButton>()
                    array.let { array ->
                        for (i in 0 until array.length()) { array.optJSONObject(i)?.let { json -> entityFromJson2(json).also { hideButtonsList.add(it) } } }
                    }
                    hideButtonsList
                }
            )
        }
    }
}
