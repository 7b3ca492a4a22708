package com.vk.im.engine.models.messages

/**
 * What the server said of a dialog's history (messages_history_meta): whether it is empty, and
 * in which storage phase that was learnt.
 */
data class DialogMigration(val dialogId: Int, val serverIsEmptyValue: Boolean, val serverIsEmptyPhase: Int)
