/*
 * Loads users for a new chat: the engine's own member id is added to the given participant ids,
 * and all of them are fetched in one blocking request. The result is split into the admin (self)
 * and the other participants. equals and hashCode compare only userIds.
 */
package com.vk.im.ui.components.new_chat

import com.vk.im.engine.EngineApi
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.commands.users.UsersGetByIdCmd
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.collection.IntCollection
import com.vk.im.engine.utils.collection.toIntCollection

class LoadNewChatModelCmd(
        private val userIds: List<Int> //without self
) : BaseCommand<NewChatModel>() {
    override fun execute(engine: EngineApi): NewChatModel {
        val selfId = engine.member.id

        // The list is copied so adding self never changes the caller's userIds.
        val allUserIds = ArrayList<Int>(userIds)
        allUserIds.add(selfId)
        val allUserIdsIC = allUserIds.toIntCollection()

        return loadUser(Source.ACTUAL, engine, allUserIdsIC, selfId)
    }

    private fun loadUser(source: Source,
                         engine: EngineApi,
                         allUserIdsIC: IntCollection,
                         selfId: Int): NewChatModel {
        // The data is always requested with Source.ACTUAL.
        val users = engine.executeBlocking(this, UsersGetByIdCmd(allUserIdsIC, source))
        val admin = users.cached.get(selfId)
        // Self is taken out of the map, so only participants remain in it.
        users.cached.remove(selfId)

        val usersWithoutAdmin = ArrayList<User>(userIds.size)
        for (userId in userIds) {
            if (userId != selfId) {
                // An id missing from the result gets a bare User holding only that id. With
                // userIds [5, 7] and only 5 returned, the list holds user 5 and then a placeholder
                // for 7, in userIds order.
                val user = users.cached[userId] ?: User(id = userId)
                usersWithoutAdmin.add(user)
            }
        }

        return NewChatModel(ArrayList(userIds), admin, usersWithoutAdmin)
    }

    override fun toString(): String {
        return "LoadNewChatModelCmd(userIds=$userIds)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LoadNewChatModelCmd

        if (userIds != other.userIds) return false

        return true
    }

    override fun hashCode(): Int {
        return userIds.hashCode()
    }
}
