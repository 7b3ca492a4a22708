/*
 * Expands one message into the ordered adapter entries that represent it, appending them to a list
 * the caller owns. addEntries dispatches on the Msg subtype. User messages become a title entry,
 * attach entries built by AttachEntryBuilder, forward entries, and a closing or fallback entry.
 * Each service message becomes a single entry with a fixed viewType. addForwardEntries recurses
 * through nested forwards, raising nestedLevel at each level, and every entry takes its scopeDate
 * from the outer message and its body from the injected TextFormatter.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.entry

import com.vk.im.engine.models.attaches.AttachGiftSimple
import com.vk.im.engine.models.attaches.AttachGiftStickersProduct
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
import com.vk.im.engine.models.messages.MsgUnPin
import com.vk.im.engine.models.messages.MsgUnsupported

class MsgEntryFactory(
        private val dayStartProvider: DayStartResolver,
        private val textFormatter: TextFormatter) {

    /**
     * Shares the same day resolver, so attach entries get a scopeDate computed the same way as the
     * entries built here.
     */
    private val attachBuilder = AttachEntryBuilder(dayStartProvider)

    /**
     * Only appends: existing list contents are kept, and entries appear in the order the blocks
     * below add them, so reordering these blocks reorders the rows.
     */
    fun addEntries(msg: Msg, list: MutableList<AdapterEntry>) {
        when (msg) {
            is MsgFromUser -> {
                // A gift attach short-circuits the message: only attach entries are added, and the
                // title, forwards and fallback entry are skipped even when present.
                val isGift = msg.hasAttachClass(AttachGiftSimple::class.java, true)
                        || msg.hasAttachClass(AttachGiftStickersProduct::class.java, true)
                if (isGift) {
                    // A null forward and level 0 mark attaches that belong to the top-level
                    // message.
                    attachBuilder.appendEntries(msg.attaches, msg, null, 0, list)
                } else {
                    if (msg.hasTitle) {
                        list += AdapterEntry().apply {
                            viewType = 51
                            scopeDate = dayStartProvider.startOfDay(msg)
                            this.msg = msg
                            body = textFormatter.format(msg.text)
                        }
                    }

                    if (msg.hasAttaches) {
                        attachBuilder.appendEntries(msg.attaches, msg, null, 0, list)
                    }

                    // Each top-level forward starts at nestedLevel 1, and one viewType 50 entry
                    // follows all of them. Example: a titled message with two text-only forwards
                    // yields 51, 49, 51, 49, 51, 50.
                    if (msg.hasForwards) {
                        val count = msg.forwards.size
                        for (i in 0 until count) {
                            addForwardEntries(msg.forwards[i], msg, 1, list)
                        }

                        list += AdapterEntry().apply {
                            viewType = 50
                            scopeDate = dayStartProvider.startOfDay(msg)
                            this.msg = msg
                        }
                    }

                    // Fallback entry for a message with no title, attaches or forwards, so such a
                    // message still yields one entry.
                    if (!msg.hasAttaches && !msg.hasTitle && !msg.hasForwards) {
                        list += AdapterEntry().apply {
                            viewType = 76
                            scopeDate = dayStartProvider.startOfDay(msg)
                            this.msg = msg
                        }
                    }
                }
            }
            is MsgChatAvatarRemove -> {
                list += AdapterEntry().apply {
                    viewType = 18
                    scopeDate = dayStartProvider.startOfDay(msg)
                    this.msg = msg
                }
            }
            is MsgChatAvatarUpdate -> {
                list += AdapterEntry().apply {
                    viewType = 17
                    scopeDate = dayStartProvider.startOfDay(msg)
                    this.msg = msg
                }
            }
            is MsgChatCreate -> {
                list += AdapterEntry().apply {
                    viewType = 19
                    scopeDate = dayStartProvider.startOfDay(msg)
                    this.msg = msg
                }
            }
            is MsgChatMemberInvite -> {
                list += AdapterEntry().apply {
                    // 22 when msg.from equals msg.member, otherwise 21.
                    viewType = if (msg.from == msg.member)
                        22
                    else
                        21
                    scopeDate = dayStartProvider.startOfDay(msg)
                    this.msg = msg
                }
            }
            is MsgChatMemberKick -> {
                list += AdapterEntry().apply {
                    // Same rule as invites: 24 when msg.from equals msg.member, otherwise 23.
                    viewType = if (msg.from == msg.member)
                        24
                    else
                        23
                    scopeDate = dayStartProvider.startOfDay(msg)
                    this.msg = msg
                }
            }
            is MsgChatTitleUpdate -> {
                list += AdapterEntry().apply {
                    viewType = 20
                    scopeDate = dayStartProvider.startOfDay(msg)
                    this.msg = msg
                }
            }
            is MsgPin -> {
                list += AdapterEntry().apply {
                    viewType = 25
                    scopeDate = dayStartProvider.startOfDay(msg)
                    this.msg = msg
                }
            }
            is MsgUnPin -> {
                list += AdapterEntry().apply {
                    viewType = 26
                    scopeDate = dayStartProvider.startOfDay(msg)
                    this.msg = msg
                }
            }
            is MsgJoinByLink -> {
                list += AdapterEntry().apply {
                    viewType = 27
                    scopeDate = dayStartProvider.startOfDay(msg)
                    this.msg = msg
                }
            }
            is MsgUnsupported -> {
                addUnsupportedEntry(msg, list)
            }
            else -> {
                // Subtypes without a branch are wrapped in MsgUnsupported and shown as the
                // viewType 16 entry rather than dropped, so a new Msg subtype needs its own branch
                // to get a specific entry.
                addUnsupportedEntry(MsgUnsupported(msg), list)
            }
        }
    }

    private fun addUnsupportedEntry(unsupported: MsgUnsupported, list: MutableList<AdapterEntry>) {
        list += AdapterEntry().apply {
            viewType = 16
            scopeDate = dayStartProvider.startOfDay(unsupported)
            msg = unsupported
        }
    }

    /**
     * Appends one forward and, recursively, its own forwards: a viewType 49 header, an optional
     * formatted title, attach entries, nested forwards at nestedLevel + 1, and a fallback entry
     * when the forward has none of these. Unlike the top level, no closing entry follows nested
     * forwards. msg is always the outer message, so every entry in the tree shares its scopeDate.
     * Forward A holding forward B yields a 49 at level 1 for A and a 49 at level 2 for B.
     */
    private fun addForwardEntries(fwdMsg: FwdMsg,
                                  msg: Msg,
                                  nestedLevel: Int,
                                  list: MutableList<AdapterEntry>) {
        list += AdapterEntry().apply {
            viewType = 49
            scopeDate = dayStartProvider.startOfDay(msg)
            this.msg = msg
            this.fwdMsg = fwdMsg
            this.nestedLevel = nestedLevel
        }

        if (fwdMsg.hasTitle) {
            list += AdapterEntry().apply {
                viewType = 51
                scopeDate = dayStartProvider.startOfDay(msg)
                this.msg = msg
                this.fwdMsg = fwdMsg
                body = textFormatter.format(fwdMsg.text)
                this.nestedLevel = nestedLevel
            }
        }

        if (fwdMsg.hasAttaches) {
            // Passes both the outer message and this forward, so attach entries keep the outer
            // scope and this forward's level.
            attachBuilder.appendEntries(fwdMsg.attaches, msg, fwdMsg, nestedLevel, list)
        }

        if (fwdMsg.hasForwards) {
            val count = fwdMsg.forwards.size
            for (i in 0 until count) {
                addForwardEntries(fwdMsg.forwards[i], msg, nestedLevel + 1, list)
            }
        }

        if (!fwdMsg.hasAttaches && !fwdMsg.hasTitle && !fwdMsg.hasForwards) {
            list += AdapterEntry().apply {
                viewType = 76
                scopeDate = dayStartProvider.startOfDay(msg)
                this.msg = msg
                this.nestedLevel = nestedLevel
            }
        }
    }
}
