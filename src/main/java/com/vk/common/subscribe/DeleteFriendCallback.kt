/*
 * On success, passes the id to the optional callback and then removes that id from Friends.
 */
package com.vk.common.subscribe

import io.reactivex.functions.Consumer
import sova.x.data.Friends

class DeleteFriendCallback<T>(private val onDeleted: ((Int) -> Unit)?, private val id: Int): Consumer<T> {

    override fun accept(o: T) {
        onDeleted?.invoke(id)
        Friends.removeFriend(id)
    }

}
