/*
 * Draws the chat header's info row and shows its popups. render() rebuilds title, subtitle and
 * avatar from three inputs: the last DialogInfoHolder, the typing members and the RefreshInfo.
 * Each setter that changes one of these calls it. The menu button opens an AlertDialog of
 * DialogActions, and a chosen action goes through dispatch() to the Callback from setListener.
 * Four progress dialogs (clear, pinned detach, leave, return) each live in a field that is
 * non-null only while shown: the show methods return early while it is set, each dialog's
 * onDismiss clears it, and destroy() dismisses the menu and all four.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_header.info

import android.app.AlertDialog
import android.app.Dialog
import android.content.res.Configuration
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.im.engine.models.Member
import com.vk.im.ui.R
import com.vk.im.ui.bridge.ImBridgeHolder
import com.vk.im.ui.components.common.DialogAction
import com.vk.im.ui.components.common.DialogHeaderMode
import com.vk.im.ui.components.common.ErrorReporter
import com.vk.im.ui.components.viewcontrollers.popup.PopupDialogs
import com.vk.im.ui.views.avatars.AvatarView
import com.vk.im.ui.views.dialog_actions.DialogActionClickListener
import com.vk.im.ui.views.dialog_actions.DialogActionsListView

/**
 * The chat header's info line: avatar, title, subtitle (or the sync state while not connected),
 * the call button and the menu of dialog actions, with the progress dialogs of the header's
 * requests (clear, leave, return, pinned message detach).
 */
@UiThread
class DialogInfoViewController(inflater: LayoutInflater, parent: ViewGroup) {

    /**
     * What the header reports to DialogHeaderInfoComponent (DialogInfoActions).
     */
    interface Callback {
        fun onHeaderClick()
        fun onAvatarClick()
        fun onUserClick()
        fun onChatLeave()
        fun onChatOpen()
        fun setDialogPinned(pinned: Boolean)
        fun setSoundEnabled(enabled: Boolean)
        fun pinMessage()
        fun unpinMessage()
        fun detachPinnedMessage()
        fun cancelDetachPinnedMessage()
        fun clearDialog()
        fun cancelClearDialog()
        fun startMuteRequest()
        fun cancelMuteRequest()
        fun startSoundRequest()
        fun cancelSoundRequest()
        fun onSettingsClick()
    }

    /**
     * The parent's context serves the popups, the strings and the three text helpers below.
     */
    private val context = parent.context

    /**
     * Inflated with attachToRoot false, so the owner has to add view to its parent itself.
     */
    val view: View = inflater.inflate(R.layout.vkim_dialog_header_info, parent, false)

    private val avatar: AvatarView = view.findViewById(R.id.vkim_header_avatar)
    private val title: TextView = view.findViewById(R.id.vkim_header_title)
    private val subtitle: TextView = view.findViewById(R.id.vkim_header_subtitle)
    private val progress: View = view.findViewById(R.id.vkim_header_progress)
    private val callButton: View = view.findViewById(R.id.vkim_header_call)
    private val menuButton: View = view.findViewById(R.id.vkim_header_menu)

    private val titleProvider = DialogTitleProvider(context)
    private val subtitleFormatter = DialogSubtitleFormatter(context)
    private val syncStateTextProvider = SyncStateTextProvider(context)

    /**
     * Every click and cancel goes through callback?, so all of them do nothing before setListener
     * or after setListener(null).
     */
    private var callback: Callback? = null
    /**
     * The inputs of render(); showLoading() overwrites the views until the next render.
     */
    private var info = DialogInfoHolder()
    private var refreshInfo = RefreshInfo.CONNECTED
    private var actions: List<DialogAction> = emptyList()
    private var members: List<Member> = emptyList()
    private var headerMode = DialogHeaderMode.INFO

    /**
     * Each field is non-null only while its dialog is on screen: the dialog's dismiss listener
     * sets it back to null, which lets the next request create a new one.
     */
    private var actionsDialog: Dialog? = null
    private var clearProgress: Dialog? = null
    private var detachProgress: Dialog? = null
    private var leaveProgress: Dialog? = null
    private var returnProgress: Dialog? = null

    init {
        // the header opens what its avatar opens: the user's profile, the chat's settings
        view.setOnClickListener { callback?.onAvatarClick() }
        avatar.setOnClickListener { callback?.onAvatarClick() }
        // The call button does nothing until setState has supplied a dialog; it passes that
        // dialog's id to the bridge's call options.
        callButton.setOnClickListener {
            info.dialog?.let { ImBridgeHolder.bridge.callActions.showCallOptions(context, it.id) }
        }
        menuButton.setOnClickListener { showActions() }
        // Stays hidden until setActions gets a non-empty list.
        menuButton.visibility = View.GONE
    }

    fun setListener(callback: Callback?) {
        this.callback = callback
    }

    fun onConfigurationChanged(configuration: Configuration) {
        // Only redraws from the held state; the configuration itself is not read.
        render()
    }

    fun destroy() {
        // Each hide and reset call below dismisses its dialog only if one is shown, so destroy()
        // works in any state.
        actionsDialog?.dismiss()
        hideClearDialogProgress()
        hideLoading()
        resetSoundEnabled()
        resetMuted()
    }

    fun setState(info: DialogInfoHolder) {
        this.info = info
        // Turns off the spinner that showLoading() turned on; only setState does this, so other
        // setters redraw the text while the spinner may still show.
        progress.visibility = View.GONE
        render()
    }

    /**
     * The members who type in the dialog now: while there are any, the subtitle says so.
     */
    fun setMembers(members: List<Member>) {
        this.members = members
        render()
    }

    fun setTitle(refreshInfo: RefreshInfo) {
        this.refreshInfo = refreshInfo
        render()
    }

    /**
     * The chat screen's tablet flag (ChatFragment: setInfoEnabled(Screen.isTablet)): the header shows on phones and
     * tablets alike, so it changes nothing here.
     */
    fun setPinned(pinned: Boolean) {
    }

    fun setActions(actions: List<DialogAction>?) {
        this.actions = actions ?: emptyList()
        // A null list counts as empty, so the button is visible exactly when there is at least one
        // action.
        menuButton.visibility = if (this.actions.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setHeaderMode(mode: DialogHeaderMode) {
        headerMode = mode
        // Only INFO mode enables the menu button; headerMode is stored but render() does not read
        // it.
        menuButton.isEnabled = mode == DialogHeaderMode.INFO
    }

    fun setCallButtons(visible: Boolean, enabled: Boolean) {
        callButton.visibility = if (visible) View.VISIBLE else View.GONE
        // Visibility and enabled are independent, so a visible button can still refuse taps.
        callButton.isEnabled = enabled
    }

    fun showLoading() {
        title.setText(R.string.vkim_loading)
        subtitle.text = ""
        avatar.showEmpty()
        progress.visibility = View.VISIBLE
    }

    fun showClearDialogProgress() {
        // A repeated start while the dialog is up keeps the first one, so one request shows one
        // dialog.
        if (clearProgress != null) return
        clearProgress = PopupDialogs.createProgressDialog(
                context = context,
                messageRes = R.string.vkim_msg_header_clear_progress_desc,
                onCancel = { callback?.cancelClearDialog() },
                onDismiss = { clearProgress = null }
        ).also { it.show() }
    }

    fun hideClearDialogProgress() {
        // Cancel (which reports cancelClearDialog) and this dismiss both end in onDismiss, which
        // frees the field.
        clearProgress?.dismiss()
    }

    /**
     * The pinned message detach request: true shows its progress, false leaves it to hideLoading.
     */
    fun setLoading(loading: Boolean) {
        // false does nothing here, and true does nothing while the detach progress is already up.
        if (!loading || detachProgress != null) return
        detachProgress = PopupDialogs.createProgressDialog(
                context = context,
                messageRes = R.string.vkim_popup_pinned_msg_detach_progress_desc,
                onCancel = { callback?.cancelDetachPinnedMessage() },
                onDismiss = { detachProgress = null }
        ).also { it.show() }
    }

    fun hideLoading() {
        detachProgress?.dismiss()
    }

    /**
     * The leave request runs: its progress names a chat or a channel.
     */
    fun setSoundEnabled(isChat: Boolean) {
        // Cancelling reports cancelMuteRequest, which pairs with startMuteRequest that dispatch()
        // sends for the leave actions.
        if (leaveProgress != null) return
        leaveProgress = PopupDialogs.createProgressDialog(
                context = context,
                messageRes = if (isChat) R.string.vkim_msg_header_leave_chat_progress_desc else R.string.vkim_msg_header_leave_channel_progress_desc,
                onCancel = { callback?.cancelMuteRequest() },
                onDismiss = { leaveProgress = null }
        ).also { it.show() }
    }

    fun resetSoundEnabled() {
        leaveProgress?.dismiss()
    }

    /**
     * The return request runs: its progress names a chat or a channel.
     */
    fun setMuted(isChat: Boolean) {
        // Cancelling reports cancelSoundRequest, which pairs with startSoundRequest that
        // dispatch() sends for the return actions.
        if (returnProgress != null) return
        returnProgress = PopupDialogs.createProgressDialog(
                context = context,
                messageRes = if (isChat) R.string.vkim_msg_header_return_to_chat_progress_desc else R.string.vkim_msg_header_return_to_channel_progress_desc,
                onCancel = { callback?.cancelSoundRequest() },
                onDismiss = { returnProgress = null }
        ).also { it.show() }
    }

    fun resetMuted() {
        returnProgress?.dismiss()
    }

    private fun render() {
        val dialog = info.dialog
        val profiles = info.profiles
        title.text = titleProvider.getTitle(dialog, profiles)
        // Typing wins only while connected; any other RefreshInfo shows the sync text even when
        // members type. For example, REFRESHING with two typing members shows the refresh text,
        // and CONNECTED with none shows the formatted subtitle.
        subtitle.text = if (refreshInfo == RefreshInfo.CONNECTED && members.isNotEmpty()) {
            context.getString(R.string.vkim_dialogs_list_typing)
        } else if (refreshInfo == RefreshInfo.CONNECTED) {
            subtitleFormatter.getSubtitle(dialog, profiles)
        } else {
            syncStateTextProvider.getStateText(refreshInfo)
        }
        avatar.showDialog(dialog, profiles)
    }

    private fun showActions() {
        // No actions, or a menu already open, means no new menu, so a double tap opens one.
        if (actions.isEmpty() || actionsDialog != null) return
        val list = DialogActionsListView(context)
        list.setDialogActions(actions)
        val dialog = AlertDialog.Builder(context)
                .setView(list)
                .setOnDismissListener { actionsDialog = null }
                .create()
        // Set after create() so the click can dismiss this very dialog. The dismiss runs first,
        // clearing actionsDialog before the action runs.
        list.setOnActionClickListener(object : DialogActionClickListener {
            override fun onActionClick(action: DialogAction) {
                dialog.dismiss()
                onAction(action)
            }
        })
        dialog.show()
        actionsDialog = dialog
    }

    private fun onAction(action: DialogAction) {
        // Without a callback the chosen action is dropped.
        callback?.let { dispatch(action, it) }
    }

    companion object {
        /**
         * Routes a chosen dialog action to the header's callback (the menu here and the tablet's
         * actions panel).
         */
        @JvmStatic
        fun dispatch(action: DialogAction, callback: Callback) = when (action) {
            DialogAction.OPEN_USER_PROFILE -> callback.onUserClick()
            DialogAction.OPEN_GROUP_PROFILE -> callback.onAvatarClick()
            // the chat's settings are the chat's own screen (onChatOpen); the menu's settings entry (onSettingsClick) opens
            // the attachment history
            DialogAction.CHAT_SETTINGS -> callback.onChatOpen()
            DialogAction.SHOW_ATTACHES -> callback.onSettingsClick()
            DialogAction.PINNED_MSG_SHOW -> callback.pinMessage()
            DialogAction.PINNED_MSG_HIDE -> callback.unpinMessage()
            DialogAction.PINNED_MSG_DETACH -> callback.detachPinnedMessage()
            // The notification toggles pass the new state to setSoundEnabled, and the
            // receive-messages toggles pass theirs to setDialogPinned.
            DialogAction.NOTIFICATIONS_ON -> callback.setSoundEnabled(true)
            DialogAction.NOTIFICATIONS_OFF -> callback.setSoundEnabled(false)
            DialogAction.MSGS_RECEIVE_ENABLED_ON -> callback.setDialogPinned(true)
            DialogAction.MSGS_RECEIVE_ENABLED_OFF -> callback.setDialogPinned(false)
            DialogAction.CLEAR_HISTORY -> callback.clearDialog()
            // The three leave actions share one callback and the two return actions share another;
            // any action not listed falls to else and does nothing.
            DialogAction.LEAVE, DialogAction.LEAVE_CHANNEL, DialogAction.CLEAR_HISTORY_AND_LEAVE -> callback.startMuteRequest()
            DialogAction.RETURN, DialogAction.RETURN_TO_CHANNEL -> callback.startSoundRequest()
            else -> Unit
        }

        @JvmStatic
        fun showError(error: Throwable) {
            // Only hands the error to ErrorReporter; no header state changes.
            ErrorReporter.show(error)
        }
    }
}
