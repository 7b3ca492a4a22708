/*
 * Turns message JSON objects into Msg models. parse(JSONObject) first picks the subclass from the
 * optional action object and then fills the fields all messages share. parseFromUser,
 * parseAttaches and parseForwards build the body of a user message. Forwards recurse through
 * parseFwd and parseForwards, so nested forwards of any depth become a tree of FwdMsg. Fields are
 * read with opt getters, so missing keys give 0, false or empty strings instead of throwing;
 * getJSONObject on array elements still throws for a non-object.
 */
package com.vk.im.engine.internal.parsers

import com.vk.dto.stories.model.StoryEntry
import com.vk.im.engine.models.Image
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Sticker
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.engine.models.attaches.AttachSticker
import com.vk.im.engine.models.attaches.AttachSyncState
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgChatAvatarRemove
import com.vk.im.engine.models.messages.MsgChatAvatarUpdate
import com.vk.im.engine.models.messages.MsgChatCreate
import com.vk.im.engine.models.messages.MsgChatMemberInvite
import com.vk.im.engine.models.messages.MsgChatMemberKick
import com.vk.im.engine.models.messages.MsgChatTitleUpdate
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgJoinByLink
import com.vk.im.engine.models.messages.MsgPin
import com.vk.im.engine.models.messages.MsgSyncState
import com.vk.im.engine.models.messages.MsgUnPin
import com.vk.im.engine.models.messages.MsgUnsupported
import org.json.JSONArray
import org.json.JSONObject

/**
 * Messages of the API (messages.getHistory, getById, getConversations' last_message, long poll
 * history): a service message for an "action", else a message from a user with its forwards and attachments.
 */
object MessageListParser {

    /**
     * Keeps array order. One element that is not an object throws and aborts the whole list.
     */
    @JvmStatic
    fun parse(array: JSONArray): List<Msg> = (0 until array.length()).map { parse(array.getJSONObject(it)) }

    @JvmStatic
    fun parse(json: JSONObject): Msg {
        val action = json.optJSONObject("action")
        // An unknown action type still yields a message (MsgUnsupported), so it gets the common
        // fields below. Only invite and kick read a member, and a missing member_id (0) resolves
        // to an empty Member.
        val msg: Msg = if (action == null) parseFromUser(json) else when (action.optString("type")) {
            "chat_create" -> MsgChatCreate().apply { chatTitle = action.optString("text") }
            "chat_title_update" -> MsgChatTitleUpdate().apply { chatTitle = action.optString("text") }
            "chat_photo_update" -> MsgChatAvatarUpdate()
            "chat_photo_remove" -> MsgChatAvatarRemove()
            "chat_invite_user" -> MsgChatMemberInvite().apply { member = MemberResolver.resolve(action.optInt("member_id")) }
            "chat_kick_user" -> MsgChatMemberKick().apply { member = MemberResolver.resolve(action.optInt("member_id")) }
            "chat_pin_message" -> MsgPin()
            "chat_unpin_message" -> MsgUnPin()
            "chat_invite_user_by_link" -> MsgJoinByLink()
            else -> MsgUnsupported()
        }
        // The shared fields are set after the subclass is chosen, so every branch above receives
        // them.
        msg.vkId = json.optInt("id")
        msg.dialogId = json.optInt("peer_id")
        msg.cnvMsgId = json.optInt("conversation_message_id")
        msg.randomId = json.optInt("random_id")
        // date is multiplied by 1000, for example 12 becomes 12000; a missing date stays 0.
        msg.time = json.optLong("date") * 1000L
        msg.from = MemberResolver.resolve(json.optInt("from_id"))
        // out missing or 0 means incoming, and any other value means outgoing.
        msg.isIncoming = json.optInt("out") == 0
        msg.isImportant = json.optBoolean("important")
        // Edited only when update_time is positive; a missing key reads 0 and means not edited.
        msg.isEdited = json.optLong("update_time") > 0
        msg.syncState = MsgSyncState.DONE
        return msg
    }

    /**
     * Missing text, payload, ref or ref_source become empty strings through optString.
     */
    private fun parseFromUser(json: JSONObject): MsgFromUser = MsgFromUser().apply {
        text = json.optString("text")
        payload = json.optString("payload")
        ref = json.optString("ref")
        refSource = json.optString("ref_source")
        setFwdMessages(parseForwards(json))
        setAttaches(parseAttaches(json.optJSONArray("attachments")))
    }

    /** The attachments the chat shows of a message: photos, documents, stickers and stories; other types are left out. */
    private fun parseAttaches(array: JSONArray?): List<Attach> {
        val result = ArrayList<Attach>()
        // A null array gives zero iterations, so the !! below runs only when the array exists.
        for (i in 0 until (array?.length() ?: 0)) {
            val item = array!!.getJSONObject(i)
            // Each item keeps its data under a key equal to its own type, e.g.
            // {"type":"photo","photo":{...}}. An item without that object is skipped before the
            // type is matched.
            val json = item.optJSONObject(item.optString("type")) ?: continue
            when (item.optString("type")) {
                "photo" -> result.add(AttachImage().apply {
                    id = json.optInt("id")
                    ownerId = json.optInt("owner_id")
                    albumId = json.optInt("album_id")
                    date = json.optLong("date") * 1000L
                    text = json.optString("text")
                    accessKey = json.optString("access_key")
                    // A missing sizes array is parsed as an empty JSONArray, which gives an empty
                    // image list instead of an exception.
                    imageList = ImageParser.parseImages(json.optJSONArray("sizes") ?: JSONArray()).list
                })
                "doc" -> result.add(AttachDoc().apply {
                    id = json.optInt("id")
                    ownerId = json.optInt("owner_id")
                    title = json.optString("title")
                    extension = json.optString("ext")
                    // This is the document's own numeric type field, not the item's "type" string
                    // used for matching.
                    type = json.optInt("type")
                    size = json.optLong("size")
                    url = json.optString("url")
                    // The document date is stored as read, as an Int, with no multiplication.
                    date = json.optInt("date")
                    accessKey = json.optString("access_key")
                })
                "sticker" -> result.add(AttachSticker(json.optInt("sticker_id"), json.optInt("product_id"),
                        Sticker(json.optInt("sticker_id"), ImageParser.parseImages(json.optJSONArray("images") ?: JSONArray()),
                                ImageParser.parseImages(json.optJSONArray("images_with_background") ?: JSONArray()),
                                json.optString("animation_url"))))
                "story" -> result.add(StoryEntry(json).let { story ->
                    AttachStory(story.id, 0, AttachSyncState.DONE, story.ownerId, story.accessKey ?: "", story.ownerId, AttachStory.UploadParams(),
                            null, null, ImageList(), ImageList(Image(-1, -1, story.getImageUrl(false) ?: "")), story.videoUrl ?: "",
                            "https://vk.com/story${story.ownerId}_${story.id}")
                })
            }
        }
        // Items whose type matches no branch add nothing, so the result can be shorter than the
        // array.
        return result
    }

    /**
     * reply_message comes first, followed by fwd_messages in array order. The result is a new
     * mutable list, empty when neither key is present.
     */
    private fun parseForwards(json: JSONObject): MutableList<FwdMsg> {
        val result = ArrayList<FwdMsg>()
        json.optJSONObject("reply_message")?.let { result.add(parseFwd(it)) }
        json.optJSONArray("fwd_messages")?.let { array ->
            for (i in 0 until array.length()) result.add(parseFwd(array.getJSONObject(i)))
        }
        return result
    }

    /**
     * A forward keeps only its id, author, text, time and nested forwards, recursing through
     * parseForwards; its attachments are not read.
     */
    private fun parseFwd(json: JSONObject): FwdMsg = FwdMsg().apply {
        vkId = json.optLong("id")
        from = MemberResolver.resolve(json.optInt("from_id"))
        text = json.optString("text")
        time = json.optLong("date") * 1000L
        setFwdMessages(parseForwards(json))
    }
}
