/*
 * A tagged event carrying one boolean, which toString prints as flag.
 */
package com.vk.im.engine.event

class OnDialogsDeleteForAllFlagUpdateEvent(tag: Any?, val isFlag: Boolean) : EngineEvent(tag) {

    override fun toString(): String = "OnDialogsDeleteForAllFlagUpdateEvent(flag=$isFlag)"
}
