/*
 * Drives the chat settings screen from one inflated layout and switches it between three exclusive
 * states: a progress view, an error panel, or a RecyclerView fed by ChatSettingsAdapter. Row
 * events reach the adapter's clickListener, a VcCallbacks instance, which forwards most of them to
 * the external listener and routes a few through popups first. Popups come from a PopupVc that is
 * built on first use, and their confirm callbacks report back to the listener. The user's custom
 * title lives in customTitle, is saved to and restored from a Bundle, and is pushed to the adapter
 * each time data is shown.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.annotation.UiThread
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.vk.core.util.Screen
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.engine.models.dialogs.DialogMembersList
import com.vk.im.ui.ResourceIds
import com.vk.im.ui.components.common.AvatarAction
import com.vk.im.ui.components.common.ErrorReporter
import com.vk.im.ui.components.common.NotifyId
import com.vk.im.ui.components.viewcontrollers.popup.PopupVc
import com.vk.im.ui.utils.decoration.RecycledPool

@UiThread
class ChatSettingsVc( inflater: LayoutInflater,  parent: ViewGroup) {
     /**
      * Inflated with attachToRoot false, so the caller must add rootView to a parent itself.
      */
     val rootView: ViewGroup = inflater.inflate( ResourceIds.LayoutIds.vkim_chat_settings, parent, false) as ViewGroup

     val context: Context = parent.context

     private val progressView: View
     private val recyclerView: RecyclerView
     private val errorContainerView: View
     private val errorTextView: TextView
     private val errorRetryButton: Button
     /**
      * VcCallbacks reads listener at call time, so a listener set after construction still
      * receives row events.
      */
     private val adapter = ChatSettingsAdapter( this.context).apply {
        clickListener = VcCallbacks()
    }
     /**
      * Built on first access from the parent's context, so screens that never open a popup never
      * create a PopupVc.
      */
     private val popupVc: PopupVc by lazy { PopupVc( this.context) }
     /**
      * Holds the latest title the user entered. It is null until the title is edited or restored
      * from a bundle.
      */
     private var customTitle: String? = null
     /**
      * Receives all outgoing events. While it is null, every forward in this class is dropped
      * silently.
      */
     var listener: ChatSettingsListener? = null

    init {
        progressView = this.rootView.findViewById( ResourceIds.ViewIds.progress)
        recyclerView = this.rootView.findViewById( ResourceIds.ViewIds.list)
        errorContainerView = this.rootView.findViewById( ResourceIds.ViewIds.error_container)
        errorTextView = this.rootView.findViewById( ResourceIds.ViewIds.error_text)
        errorRetryButton = this.rootView.findViewById( ResourceIds.ViewIds.error_retry)
        recyclerView.layoutManager = LinearLayoutManager( this.context, LinearLayoutManager.VERTICAL, false)
        // With itemAnimator set to null, data updates redraw rows without change animations. The
        // list also gets its own RecycledPool instance.
        recyclerView.itemAnimator = null
        recyclerView.setRecycledViewPool( RecycledPool())
        recyclerView.adapter = adapter
        // The screen starts in the loading state and stays there until showDialog or showError is
        // called.
        showProgress()
    }

    companion object {
        /**
         * When enabled, the listener gets (true, -1) at once. When disabled, nothing is sent until
         * the DND picker returns a value, which is then passed along with false. The picker's
         * second callback calls onNotificationsToggled(true) on this controller.
         */
        private fun onNotificationsChanged( c: ChatSettingsVc,  enabled: Boolean) {
            if (enabled) {
                val m = c.listener ?: return
                m.onNotificationsChanged( true, -1)
            } else if (!enabled) {
                c.popupVc.dialogPopup.showDndPicker(object : Function1<Long, Unit> {
                    override fun invoke( `val`: Long) {
                        val m = c.listener ?: return
                        m.onNotificationsChanged( false, `val`)
                    }
                }) { c.onNotificationsToggled( true) }
            }
        }

        /**
         * The title is stored before the listener check, so saveState and the next showDialog keep
         * it even when no listener is attached.
         */
        private fun onTitleChangedInternal( c: ChatSettingsVc,  title: String) {
            c.customTitle = title
            val m = c.listener ?: return
            m.onCustomTitleChanged( title)
        }

        private fun onInviteInternal( c: ChatSettingsVc) {
            val m = c.listener ?: return
            m.onRemoveClick()
        }

        private fun confirmRemoveInternal( c: ChatSettingsVc) {
           c.popupVc.dialogPopup.showRemoveAvatarConfirm { (c.listener ?: return@showRemoveAvatarConfirm).onAvatarAction( AvatarAction.REMOVE) }
        }

        @JvmStatic
        fun showNotify( id: NotifyId?) {
            ErrorReporter.showNotify( id)
        }

        @JvmStatic
        fun showErrorToast( error: Throwable?) {
            ErrorReporter.showError( error)
        }
    }

    fun showPopupDialog() {
        popupVc.release()
    }

    fun onConfigurationChanged( configuration: Configuration) {
        var maxWidth = 0
        val isTablet = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE && Screen.isTablet( context)
        if (isTablet) {
            // Centers the list on wide screens
            if (configuration.screenWidthDp >= 56 + 840 + 28) {
                maxWidth = Screen.dp( Math.max( 16, (configuration.screenWidthDp - 840 - 28 * 3) / 2))
            }
        } else {
            maxWidth = 0
        }
        // Padding is set on every call, so a phone, portrait or narrow configuration resets it to
        // 0 on both sides.
        recyclerView.setPadding( maxWidth, 0, maxWidth, 0)
        adapter.isLoading = isTablet
    }

    /**
     * Only the custom title is saved, under the CUSTOM_TITLE key. A null title is stored as null.
     */
    fun saveState( bundle: Bundle) {
        bundle.putString("CUSTOM_TITLE", customTitle)
    }

    fun restoreState( savedInstanceState: Bundle?) {
        // A null bundle or a missing key clears customTitle and sets the adapter title to null.
        customTitle = savedInstanceState?.getString( "CUSTOM_TITLE")
        adapter.title = customTitle
    }

    /**
     * showProgress, showError and showDialog each set all three state views, so exactly one of
     * progress, error and list is visible after any of them.
     */
    fun showProgress() {
        errorContainerView.visibility = View.GONE
        recyclerView.visibility = View.GONE
        progressView.visibility = View.VISIBLE
    }

    fun showError( error: Throwable?) {
        progressView.visibility = View.GONE
        recyclerView.visibility = View.GONE
        errorContainerView.visibility = View.VISIBLE
        errorTextView.text = ErrorReporter.getErrorText( error)
    }

    fun showDialog( dialog: Dialog,  members: DialogMembersList,  profiles: ProfilesInfo) {
        progressView.visibility = View.GONE
        errorContainerView.visibility = View.GONE
        recyclerView.visibility = View.VISIBLE
        adapter.setData( dialog, members, profiles)
        // The title is reapplied after setData on every call, so a user-entered title stays on
        // screen across data refreshes.
        adapter.title = customTitle
    }

    fun onNotificationsToggled( enabled: Boolean) {
        adapter.setNotifications( true, -1)
    }

    fun showAvatarActions( actions: List<AvatarAction>) {
        // REMOVE is not forwarded at once. It goes through confirmRemoveInternal's popup, whose
        // callback sends REMOVE to the listener. Any other action goes straight to the listener.
        popupVc.dialogPopup.showAvatarActionPicker( actions) { action: AvatarAction ->
            when ( action) {
            AvatarAction.REMOVE -> confirmRemoveInternal( this)
        else -> this.listener?.onAvatarAction( action)
            }
        }
    }

    fun onAvatarAction( action: AvatarAction) {
        // The last argument is true only for REMOVE. The popup's callback reports the action
        // through listener.onAvatarActionConfirmed.
        popupVc.dialogPopup.showAvatarProgress( action, { this.listener?.onAvatarActionConfirmed( action) }, action === AvatarAction.REMOVE)
    }

    fun showAvatarPicker() {
        popupVc.dialogPopup.dismissAvatarProgress()
    }

    fun confirmRemove() {
        popupVc.dialogPopup.showInviteProgress( { this.listener?.onConfirmRemove() })
    }

    fun showAddMembers() {
        popupVc.dialogPopup.dismissTitleProgress()
    }

    fun showLeaveDialog() {
        popupVc.dialogPopup.showInviteProgress( { this.listener?.onLeaveConfirmed() }, true)
    }

    fun showMembersScreen() {
        popupVc.dialogPopup.dismissInviteProgress()
    }

    fun showDeleteDialog() {
        popupVc.dialogPopup.showKickProgress( { this.listener?.onDeleteConfirmed() }, true)
    }

    fun showSearch() {
        popupVc.dialogPopup.dismissKickProgress()
    }

    fun showInviteScreen() {
        popupVc.dialogPopup.showLeaveConfirm( true, { (this.listener ?: return@showLeaveConfirm).onInviteConfirmed() })
    }

    fun showNotifySettings() {
        popupVc.dialogPopup.showLeaveProgress( true, { (this.listener ?: return@showLeaveProgress).onClearConfirmed() }, true)
    }

    fun showEditTitle() {
        popupVc.dialogPopup.dismissLeaveProgress()
    }

    fun showRemoveDialog() {
        popupVc.dialogPopup.showReturnProgress( true, { (this.listener ?: return@showReturnProgress).onRemoveConfirmed() }, true)
    }

    fun showAvatarMenu() {
        popupVc.dialogPopup.dismissReturnProgress()
    }

    /**
     * The adapter's click handler. Most events go straight to listener, while notification
     * toggles, custom title changes, leave and remove go through this controller's helpers or
     * popups first.
     */
    private inner class VcCallbacks : ChatSettingsCallbacks {
        override fun onAvatarClick() {
            val m = listener ?: return
            m.onAvatarClick()
        }

        override fun onAddMembersClick() {
            val m = listener ?: return
            m.onAddMembersClick()
        }

        override fun onNotificationsToggled( enabled: Boolean) {
            onNotificationsChanged( this@ChatSettingsVc, enabled)
        }

        override fun onMembersClick() {
            val m = listener ?: return
            m.onMembersClick()
        }

        override fun onMemberClick( member: DialogMember) {
            val m = listener ?: return
            m.onMemberClick( member)
        }

        override fun onInviteClick() {
            val m = listener ?: return
            m.onInviteClick()
        }

        override fun onMemberRemove( member: DialogMember) {
            val m = listener ?: return
            m.onMemberRemove( member)
        }

        override fun onLeaveClick() {
            // Leave is not forwarded directly. It opens the popup from showInviteScreen, and the
            // listener hears only onInviteConfirmed once that popup calls back.
            showInviteScreen()
        }

        override fun onDeleteClick() {
            val m = listener ?: return
            m.onDeleteClick()
        }

        override fun onTitleChanged( s: String) {
            val m = listener ?: return
            m.onTitleChanged( s)
        }

        override fun onCustomTitleChanged( s: String) {
            onTitleChangedInternal( this@ChatSettingsVc, s)
        }

        override fun onRemoveClick() {
            onInviteInternal( this@ChatSettingsVc)
        }
    }
}
