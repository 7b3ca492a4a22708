/*
 * Stamps each user with the given sync time and requires a positive id, then saves all users in
 * one saveUsers call. A non-positive id throws IllegalArgumentException before the save. Users
 * earlier in the loop already carry the new syncTime at that point.
 */
package com.vk.im.engine.internal.merge.users

import android.util.SparseArray
import com.vk.core.extensions.copyValues
import com.vk.im.engine.EngineApi
import com.vk.im.engine.internal.merge.Transformer
import com.vk.im.engine.models.users.User

class UserMerge(model: SparseArray<User>, private val time: Long) : Transformer<Unit>() {

    private val users: Collection<User> = model.copyValues()

    override fun doMap(env: EngineApi) {
        for (user in users) {
            user.syncTime = time
            require(user.id > 0) { "User id <= 0 " + user.id }
        }

        env.storage.usersDelegate.saveUsers(users)
    }

}
