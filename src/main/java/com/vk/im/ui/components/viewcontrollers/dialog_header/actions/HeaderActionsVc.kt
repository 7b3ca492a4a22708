/*
 * Controls a toolbar whose menu offers actions on a set of messages. setState stores the message
 * count, the allowed actions and two flags, and shows only the menu items for allowed actions. A
 * menu click is mapped back to its MsgAction for tracking. Reply, forward and copy then go
 * straight to the callback, while delete and spam first open a confirmation on the lazily created
 * PopupVc, whose onConfirm calls the callback. The show and hide confirm methods drive the popup's
 * progress display.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_header.actions

import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.R
import com.vk.im.ui.analytics.MsgActionTracker
import com.vk.im.ui.components.common.ErrorReporter
import com.vk.im.ui.components.common.MsgAction
import com.vk.im.ui.components.common.NotifyId
import com.vk.im.ui.components.viewcontrollers.popup.PopupVc

class HeaderActionsVc(inflater: LayoutInflater, parent: ViewGroup) {

    var callback: ActionsViewListener? = null

    private val context = parent.context

    val rootView: View = inflater.inflate(R.layout.vkim_dialog_header_actions, parent, false)

    private val toolbar = rootView.findViewById<Toolbar>(R.id.toolbar)

    private val popupVc by lazy { PopupVc(context) }

    private var selectedActions: List<MsgAction> = emptyList()

    /**
     * Number of messages passed to the last setState call; used for the title and for the message
     * counts in the popups.
     */
    private var count = 0
    private var deleteForAll = false
    private var isSpamAllowed = false

    init {
        toolbar.setNavigationIcon(R.drawable.ic_cancel_24)
        toolbar.setNavigationOnClickListener {
            callback?.onClose()
        }
        toolbar.inflateMenu(R.menu.vkim_dialog_header_actions)
        toolbar.setOnMenuItemClickListener { item ->
            val action = actionToMenuId.findKeyByValue(item.itemId)
            action?.let {
                MsgActionTracker.trackSucceeded(
                    action = it,
                    fromPopup = false
                )
            }
            // Delete and spam go through a confirmation popup first; the other actions call the
            // callback directly.
            when (item.itemId) {
                R.id.action_reply -> callback?.onReplyClick()
                R.id.action_forward -> callback?.onForwardClick()
                R.id.action_copy -> callback?.onCopyClick()
                R.id.action_delete -> onDeleteClick()
                R.id.action_spam -> onSpamClick()

                else -> Unit
            }
            // Returning true marks every menu click as handled, including clicks on unknown ids.
            true
        }

        // The initial state hides all mapped menu items and sets the toolbar title to "0".
        setState(
            actionsForMsgs = emptyList(),
            selectedActions = emptyList(),
            canRemoveOldBySpecialRules = false,
            canSpamOld = false
        )
    }

    fun setState(
        actionsForMsgs: List<Msg>,
        selectedActions: List<MsgAction>,
        canRemoveOldBySpecialRules: Boolean,
        canSpamOld: Boolean
    ) {
        count = actionsForMsgs.size
        this.selectedActions = selectedActions
        this.deleteForAll = canRemoveOldBySpecialRules
        this.isSpamAllowed = canSpamOld

        // An item is visible only if its action is in selectedActions; the safe call skips ids
        // that are absent from the inflated menu.
        for ((action, menuId) in actionToMenuId) {
            toolbar.menu.findItem(menuId)?.apply {
                isVisible = this@HeaderActionsVc.selectedActions.contains(action)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }

        // The title is the count as text, so three messages give "3".
        toolbar.title = "" + count
    }

    fun showDeleteConfirm() {
        // Shows the delete progress on docPopup; its cancel lambda forwards to onDeleteCancel.
        popupVc.docPopup.showDeleteProgress {
            callback?.onDeleteCancel()
        }
    }

    fun hideDeleteConfirm() {
        popupVc.docPopup.dismissDeleteProgress()
    }

    fun showSpamConfirm() {
        popupVc.docPopup.showSpamProgress {
            callback?.onSpamCancel()
        }
    }

    fun hideSpamConfirm() {
        popupVc.docPopup.dismissSpamProgress()
    }

    fun hidePopup() {
        popupVc.release()
    }

    private fun onDeleteClick() {
        // Opens the delete confirmation with the stored count and flags; onConfirm passes its
        // argument on to callback.onDeleteClick.
        popupVc.docPopup.showDeleteConfirm(
            msgCount = count,
            isAdminMode = deleteForAll,
            forAllChecked = isSpamAllowed,
            onConfirm = { callback?.onDeleteClick(it) }
        )
    }

    private fun onSpamClick() {
        popupVc.docPopup.showSpamConfirm(
            msgCount = count,
            onConfirm = { callback?.onSpamClick() }
        )
    }

    companion object {
        fun logNotifyId(id: NotifyId) {
            ErrorReporter.log(id)
        }

        fun logError(e: Throwable) {
            ErrorReporter.log(e)
        }

        private val actionToMenuId: Map<MsgAction, Int> = mapOf(
            MsgAction.REPLY to R.id.action_reply,
            MsgAction.DELETE to R.id.action_delete,
            MsgAction.FORWARD to R.id.action_forward,
            MsgAction.COPY to R.id.action_copy,
            MsgAction.SPAM to R.id.action_spam
        )

        /**
         * Scans the whole map and returns the first key whose value equals the argument, or null
         * when none matches; because the ids above are distinct, at most one key can match.
         */
        private fun <K, V> Map<K, V>.findKeyByValue(value: V?): K? {
            return filter { it.value == value }.keys.firstOrNull()
        }
    }
}
