package com.vk.im.engine.internal.storage.delegates.dialogs

import com.vk.im.engine.internal.storage.StorageContext
import com.vk.im.engine.internal.storage.delegates.dialogs.members.ChatMembersStorage

/** The dialog-wide tables beside the dialogs rows: the members of chats. */
class DialogsDelegate(private val env: StorageContext) {
    val chatMembers = ChatMembersStorage(env)
}
