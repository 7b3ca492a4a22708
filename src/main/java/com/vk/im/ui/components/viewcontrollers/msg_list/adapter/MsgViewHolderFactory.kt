/*
 * Maps an integer view type to a newly built BaseMsgHolder for one message list item. Its single
 * method is one when over fixed numbers. Types 1 to 3 inflate a layout straight into a dedicated
 * holder, and types 17 to 27 pair a chat-event layout with its own holder class. Type 16 and types
 * 48 to 80 instead wrap a new part object in VhMsg.newInstance. The context, inflater and
 * zhukovPool given to the constructor are kept for the factory's life and reused on every call.
 * Any number without a case throws UnsupportedOperationException.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.AudioMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.ArticleMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.DocPreviewMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.DocSimpleMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.EmptyMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.FwdMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.FwdTimeMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.GiftSimpleMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.GiftSimpleSmallPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.GiftStickersLargePart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.GiftStickersSmallPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.GraffitiPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.LinkLargePart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.LinkSmallPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MapPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MarketLargePart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MarketSmallPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MoneyTransferPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.MsgPartCallHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.UnsupportedMsgPart2
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.PhotoPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.PlaylistMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.PollMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.StickerMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.StoryMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.TextMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.UnsupportedMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.VideoMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.WallPostMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.WallPostReplyMsgPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.audio.AudioPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.boxdoc.BoxDocPart
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts.photovideo.PhotoVideoBox
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.ChatAvatarRemoveViewHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.ChatAvatarUpdateViewHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.ChatCreateViewHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.ChatTitleUpdateHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.EmptyHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.EmptyViewHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.JoinByLinkHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.MemberInviteHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.MemberKickHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.PinHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.UnpinHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.MsgTextViewHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.SingleMemberInviteHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.SingleMemberKickHolder
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.viewholder.VhMsg
import com.vk.im.ui.views.image_zhukov.ZhukovPool
import com.vk.im.ui.views.msg.MsgPartAudioView
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView

/**
 * Holds no mutable state of its own, so calls may come in any order. Each call builds new holders
 * and parts; only context and zhukovPool are passed on, so every holder made here shares those
 * same instances.
 */
internal class MsgViewHolderFactory(private val context: Context, private val inflater: LayoutInflater, private val zhukovPool: ZhukovPool) {
    /**
     * Expects viewType to be one of the listed numbers. Gaps such as 4 to 15, 28 to 47 and 75
     * reach the else branch and throw, so whatever produces view types must stay in step with this
     * table. For example, 54 builds a PhotoVideoBox over the shared pool and wraps it, while 75
     * throws with the message "Unknown view type: 75".
     */
    fun createViewHolder(parent: ViewGroup, viewType: Int): BaseMsgHolder {
        when (viewType) {
            // Every inflate passes parent with attachToRoot false. The parent's layout params are
            // applied to the new root, but the view is not added, so attaching is left to the
            // caller. With true, inflate would return parent itself and the casts below would
            // fail.
            1 -> return EmptyViewHolder(inflater.inflate(R.layout.vkim_msg_list_item_unread_from, parent, false))
            2 -> return MsgTextViewHolder(inflater.inflate(R.layout.vkim_msg_list_item_date, parent, false))
            3 -> return EmptyHolder(inflater.inflate(R.layout.vkim_msg_list_item_load_more, parent, false))

            // Type 16 is the only type below 48 that goes through VhMsg. It uses
            // UnsupportedMsgPart2, a different class from the UnsupportedMsgPart of type 48.
            16 -> return VhMsg.newInstance(inflater, parent, UnsupportedMsgPart2())
            // Types 17 to 27 each inflate their own layout into a matching holder class. Each
            // holder receives only the inflated root, so a layout and its holder must be changed
            // together.
            17 -> return ChatAvatarUpdateViewHolder(inflater.inflate(R.layout.vkim_msg_list_item_msg_chat_avatar_update, parent, false))
            18 -> return ChatAvatarRemoveViewHolder(inflater.inflate(R.layout.vkim_msg_list_item_msg_chat_avatar_remove, parent, false))
            19 -> return ChatCreateViewHolder(inflater.inflate(R.layout.vkim_msg_list_item_msg_chat_create, parent, false))
            20 -> return ChatTitleUpdateHolder(inflater.inflate(R.layout.vkim_msg_list_item_msg_chat_title_update, parent, false))
            21 -> return MemberInviteHolder(inflater.inflate(R.layout.vkim_msg_list_item_msg_chat_member_invite, parent, false))
            22 -> return SingleMemberInviteHolder(inflater.inflate(R.layout.vkim_msg_list_item_msg_chat_member_return, parent, false))
            23 -> return MemberKickHolder(inflater.inflate(R.layout.vkim_msg_list_item_msg_chat_member_kick, parent, false))
            24 -> return SingleMemberKickHolder(inflater.inflate(R.layout.vkim_msg_list_item_msg_chat_member_leave, parent, false))
            25 -> return PinHolder(inflater.inflate(R.layout.vkim_msg_list_item_msg_pin, parent, false))
            26 -> return UnpinHolder(inflater.inflate(R.layout.vkim_msg_list_item_msg_unpin, parent, false))
            27 -> return JoinByLinkHolder(inflater.inflate(R.layout.vkim_msg_list_item_msg_join_by_link, parent, false))

            48 -> return VhMsg.newInstance(inflater, parent, UnsupportedMsgPart())
            // FwdMsgPart, like PollMsgPart for type 80, is built through createFor(parent) rather
            // than a constructor, so it is given the parent before the holder exists.
            49 -> return VhMsg.newInstance(inflater, parent, FwdMsgPart.createFor(parent))
            50 -> return VhMsg.newInstance(inflater, parent, FwdTimeMsgPart())
            // TextMsgPart is the only part here that is given the factory's context.
            51 -> return VhMsg.newInstance(inflater, parent, TextMsgPart(context))
            52 -> return VhMsg.newInstance(inflater, parent, PhotoPart())
            53 -> return VhMsg.newInstance(inflater, parent, VideoMsgPart())
            // Every PhotoVideoBox made by this factory shares the one zhukovPool passed to the
            // constructor; none gets a pool of its own.
            54 -> return VhMsg.newInstance(inflater, parent, PhotoVideoBox(zhukovPool))
            55 -> {
                // The part's view is inflated and cast before the holder is built. The root of
                // vkim_msg_part_audio must be a MsgPartAudioView, or this throws
                // ClassCastException. VhMsg.newInstance still receives the inflater and parent as
                // in every other case.
                val inflate = inflater.inflate(R.layout.vkim_msg_part_audio, parent, false) as MsgPartAudioView
                return VhMsg.newInstance(inflater, parent, AudioPart(inflate))
            }
            56 -> return VhMsg.newInstance(inflater, parent, MapPart())
            57 -> {
                // The sticker part takes its inflated view uncast, so the root of
                // vkim_msg_part_sticker may be any view type here.
                val inflate = inflater.inflate(R.layout.vkim_msg_part_sticker, parent, false)
                return VhMsg.newInstance(inflater, parent, StickerMsgPart(inflate))
            }
            58 -> return VhMsg.newInstance(inflater, parent, GiftSimpleSmallPart())
            59 -> return VhMsg.newInstance(inflater, parent, GiftSimpleMsgPart())
            60 -> return VhMsg.newInstance(inflater, parent, GiftStickersSmallPart())
            61 -> return VhMsg.newInstance(inflater, parent, GiftStickersLargePart())
            62 -> return VhMsg.newInstance(inflater, parent, WallPostMsgPart())
            63 -> return VhMsg.newInstance(inflater, parent, WallPostReplyMsgPart())
            64 -> return VhMsg.newInstance(inflater, parent, DocSimpleMsgPart())
            65 -> return VhMsg.newInstance(inflater, parent, DocPreviewMsgPart())
            66 -> return VhMsg.newInstance(inflater, parent, BoxDocPart())
            67 -> return VhMsg.newInstance(inflater, parent, LinkSmallPart())
            68 -> return VhMsg.newInstance(inflater, parent, LinkLargePart())
            69 -> return VhMsg.newInstance(inflater, parent, MarketSmallPart())
            70 -> return VhMsg.newInstance(inflater, parent, MarketLargePart())
            71 -> return VhMsg.newInstance(inflater, parent, AudioMsgPart())
            72 -> return VhMsg.newInstance(inflater, parent, GraffitiPart())
            73 -> return VhMsg.newInstance(inflater, parent, MoneyTransferPart())
            74 -> return VhMsg.newInstance(inflater, parent, PlaylistMsgPart())

            // Type 75 has no case, so it falls to the else branch and throws, as do all numbers
            // between the listed ranges.
            76 -> return VhMsg.newInstance(inflater, parent, EmptyMsgPart())
            // ArticleMsgPart receives its inflated view directly, with no cast, like the sticker
            // part of type 57.
            77 -> return VhMsg.newInstance(inflater, parent, ArticleMsgPart(inflater.inflate(R.layout.vkim_msg_part_article, parent, false)))
            // The same cast rule as type 55 applies: the root of vkim_msg_part_call must be a
            // MsgPartIconTwoRowView, or creation fails with ClassCastException.
            78 -> return VhMsg.newInstance(inflater, parent, MsgPartCallHolder(inflater.inflate(R.layout.vkim_msg_part_call, parent, false) as MsgPartIconTwoRowView))
            79 -> return VhMsg.newInstance(inflater, parent, StoryMsgPart())
            // This is the last listed type. Anything above 80 also reaches the else branch and
            // throws UnsupportedOperationException with the number in its message, so an unmatched
            // type fails at creation instead of producing a blank holder.
            80 -> return VhMsg.newInstance(inflater, parent, PollMsgPart.createFor(parent))

            else -> throw UnsupportedOperationException("Unknown view type: $viewType")
        }
    }

}
