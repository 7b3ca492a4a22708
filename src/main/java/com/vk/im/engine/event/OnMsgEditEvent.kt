/*
 * Announces an edit to one message, identified by its dialog id and message id. Two events are
 * equal when the changer tag and both ids match, so equal events can stand in for each other in
 * hashed collections.
 */
package com.vk.im.engine.event

/**
 * Событие об изменении содержимого сообщения
 */
class OnMsgEditEvent(changerTag: Any?,
        val dialogId: Int,
        val msgId: Int
) : EngineEvent(changerTag) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnMsgEditEvent) return false

        if (changerTag != other.changerTag) return false
        if (dialogId != other.dialogId) return false
        if (msgId != other.msgId) return false

        return true
    }

    /**
     * Hashes the same three fields that equals compares, counting a null tag as 0; for example, a
     * null tag with dialogId 2 and msgId 5 gives 31*2+5 = 67.
     */
    override fun hashCode(): Int {
        var result = changerTag?.hashCode() ?: 0
        result = 31 * result + dialogId
        result = 31 * result + msgId
        return result
    }

    override fun toString(): String = "OnMsgEditEvent(changerTag=$changerTag, dialogId=$dialogId, msgId=$msgId)"
}
