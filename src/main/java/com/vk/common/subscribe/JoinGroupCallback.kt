/*
 * On success, passes the group id to the optional callback; the emitted value is ignored.
 */
package com.vk.common.subscribe

import io.reactivex.functions.Consumer

class JoinGroupCallback<T>(private val onJoined: ((Int) -> Unit)?, private val id: Int): Consumer<T> {

    override fun accept(o: T) {
        onJoined?.invoke(id)
    }

}
