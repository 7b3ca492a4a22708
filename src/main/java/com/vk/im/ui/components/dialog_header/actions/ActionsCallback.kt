/*
 * Declares callbacks for loading, loaded, failed and newly added message lists.
 */
package com.vk.im.ui.components.dialog_header.actions

import com.vk.im.engine.models.messages.Msg

interface ActionsCallback {

    fun onLoading()

    fun onMessagesLoaded(msgs: List<Msg>)

    fun onError()

    fun onMessagesAdded(msgs: List<Msg>)
}
