/*
 * Value event that holds a dialog id, a message id and a hidden flag, with a custom toString.
 */
package com.vk.im.engine.models.attachments

data class MsgHiddenChangeLpEvent(val dialogId: Int, val msgVkId: Int, val hidden: Boolean) : LpEvent {
    /**
     * The hidden property appears in the output under the key isHidden.
     */
    override fun toString(): String {
        return "MsgHiddenChangeLpEvent(dialogId=$dialogId, msgVkId=$msgVkId, isHidden=$hidden)"
    }
}
