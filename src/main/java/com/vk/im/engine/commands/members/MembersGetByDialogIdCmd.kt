package com.vk.im.engine.commands.members

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.models.Member

/** Who types in dialog [dialogId] now (TypingManager keeps it from the long poll). */
class MembersGetByDialogIdCmd(private val dialogId: Int) : BaseCommand<List<Member>>() {

    override fun execute(env: EngineApi): List<Member> = env.typingManager.getMembers(dialogId)
}
