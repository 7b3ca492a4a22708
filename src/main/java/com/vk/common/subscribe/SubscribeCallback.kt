/*
 * On success, calls the optional callback with the id and then sends the friend status mapped from
 * the response, which must be an Int.
 */
package com.vk.common.subscribe

import io.reactivex.functions.Consumer
import sova.x.data.Friends

class SubscribeCallback<T>(private val onSubscribed: ((Int) -> Unit)?, private val id: Int): Consumer<T> {

    override fun accept(o: T) {
        onSubscribed?.invoke(id)
        Friends.sendFriendStatusChanged(id, LivePresenter2.resolveMenuAction(o as Int))
    }

}
