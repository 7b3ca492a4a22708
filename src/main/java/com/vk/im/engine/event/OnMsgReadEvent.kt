/*
 * Reports a change in read state within one dialog, up to tillMsgId, for either incoming or
 * outgoing messages. Two events are equal when the changer tag and all three fields match, so
 * duplicate read notifications compare as equal and hash alike.
 */
package com.vk.im.engine.event

/**
 * Событие об изменении прочитанности диалогов
 */
class OnMsgReadEvent(changerTag: Any?,
        val dialogId: Int,
        /** ид сообщения до которого было изменение прочитанности */
        val tillMsgId: Int,
        /** true, если были прочитанны входящие, false если исходящие */
        val isIncoming: Boolean
) : EngineEvent(changerTag) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OnMsgReadEvent) return false

        if (changerTag != other.changerTag) return false
        if (dialogId != other.dialogId) return false
        if (tillMsgId != other.tillMsgId) return false
        if (isIncoming != other.isIncoming) return false

        return true
    }

    /**
     * Combines the fields in the same order as equals, using multiplier 31, with a null tag
     * counted as 0 and isIncoming as 1 or 0; for example, a null tag with dialogId 1, tillMsgId 10
     * and incoming true gives 31*(31*1+10)+1 = 1272.
     */
    override fun hashCode(): Int {
        var result = changerTag?.hashCode() ?: 0
        result = 31 * result + dialogId
        result = 31 * result + tillMsgId
        result = 31 * result + if (isIncoming) 1 else 0
        return result
    }

    override fun toString(): String = "OnMsgReadEvent(changerTag=$changerTag, dialogId=$dialogId, tillMsgId=$tillMsgId, isIncoming=$isIncoming)"
}
