package com.vk.im.engine.models.chats

import com.vk.im.engine.models.dialogs.Dialog

/** The invite link of a chat, with the chat's dialog. */
data class ChatInviteLink(val dialog: Dialog, val link: String)
