package com.vk.im.engine.models.chats

import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Member

/**
 * What an invite link shows of a chat before joining: its title, photo and some of its members
 * (drawn when it has no photo).
 */
class ChatPreview(
    val title: String = "",
    private val avatar: ImageList = ImageList(),
    private val members: List<Member> = emptyList()
) {
    fun hasAvatar(): Boolean = avatar.isNotEmpty()

    fun getAvatar(): ImageList = avatar

    fun hasMembers(): Boolean = members.isNotEmpty()

    fun getMembers(): List<Member> = members
}
