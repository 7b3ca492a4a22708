package com.vk.im.engine.exceptions

import com.vk.im.engine.models.Member

/** The members the server refused to add to a chat (their privacy settings). */
class ChatInvitationException(val members: List<Member>) :
    ImEngineException("Can't invite members to chat: $members")
