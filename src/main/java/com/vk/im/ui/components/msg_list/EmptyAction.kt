/*
 * A shared RxJava Action whose run does nothing, for callers needing no completion callback.
 */
package com.vk.im.ui.components.msg_list

import io.reactivex.functions.Action

object EmptyAction : Action {
    @Throws(Exception::class)
    override fun run() = Unit
}
