/*
 * On success, passes the group id to the optional callback; the emitted value is ignored.
 */
package com.vk.common.subscribe

import io.reactivex.functions.Consumer

class LeaveGroupCallback<T>(private val onLeaved: ((Int) -> Unit)?, private val id: Int): Consumer<T> {

    override fun accept(o: T) {
        onLeaved?.invoke(id)
    }

}
