/*
 * Turns a list of attachments into one localized summary string. format checks whether every
 * attachment has the same runtime class as the first one. If so, it uses that class's plural
 * resource from pluralOf; otherwise it uses the mixed plural. The list size is passed both as the
 * plural quantity and as the number in the text.
 */
package com.vk.im.ui.formatters

import android.content.Context
import android.support.annotation.PluralsRes
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachArticle
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.engine.models.attaches.AttachAudioMsg
import com.vk.im.engine.models.attaches.AttachCall
import com.vk.im.engine.models.attaches.AttachDoc
import com.vk.im.engine.models.attaches.AttachGiftSimple
import com.vk.im.engine.models.attaches.AttachGiftStickersProduct
import com.vk.im.engine.models.attaches.AttachGraffiti
import com.vk.im.engine.models.attaches.AttachImage
import com.vk.im.engine.models.attaches.AttachLink
import com.vk.im.engine.models.attaches.AttachMap
import com.vk.im.engine.models.attaches.AttachMarket
import com.vk.im.engine.models.attaches.AttachMoneyTransfer
import com.vk.im.engine.models.attaches.AttachPlaylist
import com.vk.im.engine.models.attaches.AttachPoll
import com.vk.im.engine.models.attaches.AttachSticker
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.attaches.AttachVideo
import com.vk.im.engine.models.attaches.AttachWall
import com.vk.im.engine.models.attaches.AttachWallReply
import com.vk.im.ui.R

/**
 * A short summary of a message's attachments: the type with its count when all are of one type
 * ("Photo", "3 photos"), else the count of attachments. An empty list gives "".
 */
class MsgAttachFormatter(private val context: Context) {

    /**
     * Returns the empty string for an empty list, so attaches[0] below is only read when it
     * exists.
     */
    fun format(attaches: List<Attach>): String {
        if (attaches.isEmpty()) return ""
        // Exact runtime classes are compared, so two different subclasses count as different
        // types.
        val type = attaches[0]::class.java
        // [image, image, image] uses the photo plural with 3; [image, video] uses the mixed plural
        // with 2. A gift-simple and a gift-stickers pair is also mixed, even though pluralOf maps
        // both to the gift plural.
        val plural = if (attaches.all { it::class.java == type }) pluralOf(attaches[0]) else R.plurals.vkim_msg_attach_mixed
        // Size is both the plural quantity and the %d argument, e.g. 3 selects the "few/many" form
        // and prints 3.
        return context.resources.getQuantityString(plural, attaches.size, attaches.size)
    }

    /**
     * The first matching is-check wins and subclasses match their parent's branch. A class with no
     * branch falls back to the mixed plural.
     */
    @PluralsRes
    private fun pluralOf(attach: Attach): Int = when (attach) {
        is AttachImage -> R.plurals.vkim_msg_attach_photo
        is AttachVideo -> R.plurals.vkim_msg_attach_video
        is AttachAudio -> R.plurals.vkim_msg_attach_audio
        is AttachAudioMsg -> R.plurals.vkim_msg_attach_audio_msg
        is AttachDoc -> R.plurals.vkim_msg_attach_doc
        is AttachGraffiti -> R.plurals.vkim_msg_attach_graffiti
        is AttachSticker -> R.plurals.vkim_msg_attach_sticker
        is AttachLink -> R.plurals.vkim_msg_attach_link
        is AttachMap -> R.plurals.vkim_msg_attach_map
        is AttachWall -> R.plurals.vkim_msg_attach_wall
        is AttachWallReply -> R.plurals.vkim_msg_attach_wall_reply
        is AttachPoll -> R.plurals.vkim_msg_attach_poll
        is AttachStory -> R.plurals.vkim_msg_attach_story
        is AttachGiftSimple, is AttachGiftStickersProduct -> R.plurals.vkim_msg_attach_gift
        is AttachMarket -> R.plurals.vkim_msg_attach_market
        is AttachMoneyTransfer -> R.plurals.vkim_msg_attach_money
        is AttachPlaylist -> R.plurals.vkim_msg_attach_playlist
        is AttachArticle -> R.plurals.vkim_msg_attach_article
        is AttachCall -> R.plurals.vkim_msg_attach_call
        else -> R.plurals.vkim_msg_attach_mixed
    }
}
