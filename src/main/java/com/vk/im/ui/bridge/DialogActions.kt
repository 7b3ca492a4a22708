/*
 * Navigation that the host implements for the messaging UI. It opens the dialog list, single
 * dialogs, messages, profiles, chat members and chat settings, and it forwards messages.
 */
package com.vk.im.ui.bridge

import android.content.Context
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.navigation.ActivityHost

interface DialogActions {

    fun openDialogs(context: Context)
    fun openDialog(context: Context, peerId: Int)
    /**
     * Here text is nullable, unlike the text parameters of openChatWith and openDialogWith.
     */
    fun openMessage(context: Context, peerId: Int, msgId: Int, text: String?)
    fun openProfile(context: Context, userId: Int)

    fun openChatWith(context: Context, peerId: Int, text: String)
    fun openDialogWith(context: Context, dialog: Dialog, text: String)

    fun openChatMembers(context: Context, peerId: Int)
    fun openChatSettings(context: Context, peerId: Int)

    /**
     * Forwarding takes an ActivityHost rather than a Context.
     */
    fun forwardMessages(host: ActivityHost, messages: Collection<Msg>)

}
