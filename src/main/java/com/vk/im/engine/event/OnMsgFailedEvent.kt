/*
 * Reports a failed message in a dialog; toString prints only dialogId.
 */
package com.vk.im.engine.event

class OnMsgFailedEvent(tag: Any?, val dialogId: Int, private val error: Throwable) : EngineEvent(tag) {

    override fun toString(): String = "OnMsgFailedEvent{dialogId=$dialogId}"
}
