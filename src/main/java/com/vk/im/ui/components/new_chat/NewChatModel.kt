/*
 * Holds the participant ids, admin, loaded users and editable title. mergeFrom appends users and
 * replaces the admin, keeping the ids and title.
 */
package com.vk.im.ui.components.new_chat

import com.vk.im.engine.models.users.User

class NewChatModel(
        val userIds: List<Int>,
        var admin: User = User(),
        val users: MutableList<User> = ArrayList(),
        var title: CharSequence = ""
) {

    fun mergeFrom(model: NewChatModel) {
        users.addAll(model.users)
        admin = model.admin
    }
}
