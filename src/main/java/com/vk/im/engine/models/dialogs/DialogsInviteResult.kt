package com.vk.im.engine.models.dialogs

import com.vk.im.engine.exceptions.ChatInvitationException

/** What inviting members to a chat gave: done, and whom the server refused. */
data class DialogsInviteResult(val success: Boolean, val error: ChatInvitationException? = null)
