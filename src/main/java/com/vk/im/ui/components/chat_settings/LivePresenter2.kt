package com.vk.im.ui.components.chat_settings

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.annotation.UiThread
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.CallableCommand
import com.vk.im.engine.commands.Command
import com.vk.im.engine.commands.dialogs.DialogsInviteCmd
import com.vk.im.engine.commands.dialogs.DialogsKickCmd
import com.vk.im.engine.commands.dialogs.DialogsLeaveCmd
import com.vk.im.engine.commands.dialogs.ReturnCmd
import com.vk.im.engine.internal.api_commands.messages.DeleteChatPhotoApiCmd
import com.vk.im.engine.internal.api_commands.messages.EditChatApiCmd
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.engine.models.dialogs.DialogMembersList
import com.vk.im.engine.models.users.User
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.ui.bridge.ImBridge
import com.vk.im.ui.components.LifecycleComponent
import com.vk.im.ui.components.chat_settings.view_controllers.ChatSettingsVc
import com.vk.im.ui.components.common.AvatarAction
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Callable

/**
 * The chat settings screen: loads the chat with its members (LoadFullCmd), shows them in
 * ChatSettingsVc and runs what the user picks (rename, photo, invite, kick, leave, clear). The host
 * fragment gets the requests it has to serve itself through [ChatSettingsView].
 */
@UiThread
class LivePresenter2(
        private val context: Context,
        private val engine: ImEngine,
        private val bridge: ImBridge
) : LifecycleComponent() {

    private var vc: ChatSettingsVc? = null
    private var listener: ChatSettingsView? = null
    private var dialogId = 0
    private var dialog: Dialog? = null
    private var members: DialogMembersList? = null
    private var running: Disposable? = null
    private var eventsDisposable: Disposable? = null
    private var loadDisposable: Disposable? = null

    fun setListener(listener: ChatSettingsView?) {
        this.listener = listener
    }

    fun setDialogId(dialogId: Int) {
        this.dialogId = dialogId
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        val vc = ChatSettingsVc(inflater, parent)
        vc.listener = ViewEventsAdapter(this)
        this.vc = vc
        load()
        return vc.rootView
    }

    override fun onConfigurationChanged(config: Configuration) {
        vc?.onConfigurationChanged(config)
    }

    fun onSaveInstanceState(outState: Bundle) {
        vc?.saveState(outState)
    }

    fun onRestoreInstanceState(savedInstanceState: Bundle?) {
        vc?.restoreState(savedInstanceState)
    }

    override fun onStart() {
        eventsDisposable = engine.observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ChatSettingsEventConsumer(this))
    }

    override fun onStop() {
        eventsDisposable?.dispose()
        eventsDisposable = null
    }

    override fun onDestroyView() {
        loadDisposable?.dispose()
        vc?.listener = null
        vc = null
    }

    override fun onDestroy() {
        onStop()
        loadDisposable?.dispose()
    }

    //              ENGINE EVENTS

    fun onEngineStarted() = load()

    fun onContentChanged() = load()

    fun onUsersUpdated(users: EntityIntMap<User>) = load()

    //              HOST REQUESTS

    /** The host picked a new photo file for the chat. No command in the engine uploads chat photos. */
    fun changeAvatar(file: String?) {
        Log.w(TAG, "chat photo upload is not available: $file")
        vc?.showError(UnsupportedOperationException("chat photo upload"))
    }

    /** The members the host's picker chose join the chat, under the invite progress (cancel: onConfirmRemove). */
    fun addMembers(members: List<Member>) {
        if (members.isNotEmpty()) {
            vc?.confirmRemove()
            run(DialogsInviteCmd(dialogId, members, true, this)) { vc?.showMembersScreen() }
        }
    }

    fun changeTitle(title: String) {
        val chatId = dialogId - CHAT_PEER_OFFSET
        run(CallableCommand(Callable {
            EditChatApiCmd(chatId, title, false).execute(engine.environment!!.apiConfig)
        }, "EditChat")) { vc?.showAddMembers() }
        listener?.close()
    }

    //              VIEW EVENTS

    fun onTitleClick() = listener?.showTitle(dialog?.chatSettings?.title ?: "") ?: Unit

    fun onEditTitleClick() = onTitleClick()

    fun onTitleChanged(text: String) = listener?.showTitle(text) ?: Unit

    fun onCustomTitleChanged(text: String) = onTitleChanged(text)

    fun onRetryClick() = load()

    fun onAvatarClick() {
        val actions = mutableListOf(AvatarAction.CHANGE_BY_CAMERA, AvatarAction.CHANGE_BY_GALLERY)
        if (dialog?.chatSettings?.avatar?.list?.isNotEmpty() == true) {
            actions.add(AvatarAction.REMOVE)
        }
        vc?.showAvatarActions(actions)
    }

    fun onAvatarAction(action: AvatarAction) = onAvatarActionConfirmed(action)

    fun onAvatarPicked(action: AvatarAction) = onAvatarActionConfirmed(action)

    /** The camera and the gallery are the host's: it opens them and calls changeAvatar. */
    fun onAvatarActionConfirmed(action: AvatarAction) {
        when (action) {
            AvatarAction.CHANGE_BY_CAMERA -> listener?.showError()
            AvatarAction.CHANGE_BY_GALLERY -> listener?.showContent()
            AvatarAction.REMOVE -> removePhoto()
        }
    }

    fun onNotificationsChanged(isEnabled: Boolean, disabledTo: Long) {
        Log.w(TAG, "notification settings of a chat cannot be changed here")
    }

    fun onNotifySettingsClick() = vc?.showNotifySettings() ?: Unit

    /** The attachments row: the chat's attachment history. */
    fun onMembersClick() = bridge.dialogActions.openChatMembers(context, dialogId)

    fun onMembersScreenClick() = onAddMembersClick()

    fun onMemberClick(member: DialogMember) = bridge.memberActions.openDialogMember(context, member)

    /** A member's remove button: the member leaves the chat under the kick progress (cancel: onDeleteConfirmed). */
    fun onMemberRemove(member: DialogMember) {
        vc?.showDeleteDialog()
        run(DialogsKickCmd(dialogId, member.member, true, this)) { vc?.showSearch() }
    }

    /** The invite progress was cancelled. */
    fun onConfirmRemove() = cancelRunning()

    /** The host opens its member picker without the present members and calls addMembers. */
    /** The invite link row: the chat's invite link screen. */
    fun onInviteClick() = bridge.dialogActions.openChatSettings(context, dialogId)

    /** The add members row: the host's member picker, which leaves out the members already in. */
    fun onAddMembersClick() {
        members?.let { listener?.showMembers(it) }
    }

    /** The leave confirmation's yes: the user leaves under the leave progress (cancel: onClearConfirmed). */
    fun onInviteConfirmed() {
        vc?.showNotifySettings()
        run(DialogsLeaveCmd(dialogId, true, this)) { vc?.showEditTitle() }
    }

    fun onSearchClick() = vc?.showSearch() ?: Unit

    /** The leave row asks first (showInviteScreen: the leave confirmation, yes: onInviteConfirmed). */
    fun onLeaveClick() = vc?.showInviteScreen() ?: Unit

    fun onLeaveConfirmed() = run(DialogsLeaveCmd(dialogId, true, this))

    /** The return row (a chat the user left): the user comes back under the return progress (cancel: onRemoveConfirmed). */
    fun onDeleteClick() {
        vc?.showRemoveDialog()
        run(ReturnCmd(dialogId, true, this)) { vc?.showAvatarMenu() }
    }

    /** The kick progress was cancelled. */
    fun onDeleteConfirmed() = cancelRunning()

    /** The leave progress was cancelled. */
    fun onClearConfirmed() = cancelRunning()

    /** The title is the stored one again (or lost focus): the host drops its done button. */
    fun onRemoveClick() = listener?.close() ?: Unit

    /** The return progress was cancelled. */
    fun onRemoveConfirmed() = cancelRunning()

    private fun removePhoto() {
        val chatId = dialogId - CHAT_PEER_OFFSET
        run(CallableCommand(Callable {
            DeleteChatPhotoApiCmd(chatId, false).execute(engine.environment!!.apiConfig)
        }, "DeleteChatPhoto"))
    }

    //              LOADING

    private fun load() {
        val vc = vc ?: return
        loadDisposable?.dispose()
        loadDisposable = engine.executeRx(this, LoadFullCmd(dialogId, true, this))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ r ->
                    val result = r as LoadFullCmd.Result
                    dialog = result.dialog
                    members = result.membersList
                    vc.showDialog(result.dialog, result.membersList, result.membersInfo)
                }, { e ->
                    Log.e(TAG, "chat settings load failed", e)
                    vc.showError(e)
                })
    }

    /**
     * Runs a command off the main thread; done (the end of its progress) runs when it ends, then the settings reload or
     * show its error.
     */
    private fun run(cmd: Command<*>, done: () -> Unit = {}) {
        running = Single.fromCallable { engine.executeBlocking(this, cmd) ?: Unit }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { done() }
                .subscribe({ load() }, { e -> vc?.showError(e) })
        addDisposable(running!!)
    }

    private fun cancelRunning() {
        running?.dispose()
    }

    private companion object {
        const val TAG = "ChatSettings"
        const val CHAT_PEER_OFFSET = 2000000000
    }
}
