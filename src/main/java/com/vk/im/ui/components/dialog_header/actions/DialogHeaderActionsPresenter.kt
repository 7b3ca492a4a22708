/*
 * Drives the action bar shown in a dialog header for the currently selected messages, combining
 * engine data with flags set by the host screen. Setting a dialog id resets the shared
 * HeaderState, subscribes to engine events and runs an initial load. Later dialog changes and
 * cache refreshes can start further loads, each writing the dialogs and the delete-for-all flag
 * back into that state. Each change ends in updateView, which filters the available message
 * actions and pushes them to the view controller if one is attached. Delete and spam run as engine
 * commands, each tracked by its own disposable, so only one of each runs at a time and their
 * confirmations survive view recreation.
 */
package com.vk.im.ui.components.dialog_header.actions

import android.content.Context
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.extensions.removeIf
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogFlagCmd
import com.vk.im.engine.commands.messages.MsgsMarkCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.utils.MsgCheckUtils
import com.vk.im.engine.utils.collection.toIntArrayList
import com.vk.im.ui.components.LifecycleComponent
import com.vk.im.ui.components.common.MsgAction
import com.vk.im.ui.components.common.MsgActionsProvider
import com.vk.im.ui.components.common.NotifyId
import com.vk.im.ui.components.dialog_header.actions.cmd.LoadAllByActualCmd
import com.vk.im.ui.components.dialog_header.actions.cmd.LoadAllByCacheCmd
import com.vk.im.ui.components.dialog_header.actions.cmd.LoadInitCmd
import com.vk.im.ui.components.viewcontrollers.dialog_header.actions.ActionsViewListener
import com.vk.im.ui.components.viewcontrollers.dialog_header.actions.HeaderActionsVc
import com.vk.im.ui.msgtext.MsgTextFormatter
import com.vk.im.ui.utils.ClipboardUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

@UiThread
class DialogHeaderActionsPresenter(private val context: Context, private val imEngine: ImEngine) : LifecycleComponent() {
    var callback: ActionsCallback? = null
    /**
     * Replaced by a new object on reset and on each dialog load, so a reference kept across those
     * calls goes stale.
     */
    private var state = HeaderState()
    /**
     * Null between onDestroyView and the next onCreateView; view updates and error logging are
     * skipped while it is null.
     */
    private var actionsView: HeaderActionsVc? = null
    /**
     * Holds the load and engine-event subscriptions; resetState clears it, which also stops event
     * delivery.
     */
    private val disposables = CompositeDisposable()
    /**
     * Kept out of disposables so resetState leaves a running delete alone; isActive on it blocks a
     * second delete and keeps the confirmation visible.
     */
    private var deleteDisposable: Disposable? = null
    private var markSpamDisposable: Disposable? = null

    /**
     * The new view gets a fresh listener and the current state at once, so a view rebuilt
     * mid-operation shows any running delete or spam confirmation.
     */
    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        val view = HeaderActionsVc(inflater, parent)
        actionsView = view
        view.callback = ActionsViewListenerImpl()
        updateView()
        return view.rootView
    }

    /**
     * The listener is detached before the view is dropped so clicks from a dead view no longer
     * reach the presenter.
     */
    override fun onDestroyView() {
        actionsView?.callback = null
        actionsView?.hidePopup()
        actionsView = null
    }

    /**
     * The delete and spam commands are cancelled here as well, because resetState does not touch
     * them.
     */
    override fun onDestroy() {
        if (state.hasMore) resetState()
        cancelDelete()
        cancelSpam()
    }

    /**
     * hasMore is set only by loadDialog, so it marks a loaded dialog; a null id just clears
     * without loading a new one.
     */
    fun setDialogId(dialogId: Int?) {
        if (state.hasMore) resetState()
        if (dialogId != null) loadDialog(dialogId)
    }

    fun setReplyEnabled(flag: Boolean) {
        state.replyEnabled = flag
        updateView()
    }

    fun setForwardEnabled(flag: Boolean) {
        state.forwardEnabled = flag
        updateView()
    }

    fun setDeleteEnabled(flag: Boolean) {
        state.deleteEnabled = flag
        updateView()
    }

    fun setMsgs(msgs: List<Msg>) {
        state.messages = msgs
        updateView()
    }

    /**
     * Formatting runs asynchronously; the text is copied on success and failures are logged. The
     * subscription is in disposables, so a reset drops a pending copy.
     */
    fun copyMsgs(msgs: List<Msg>) {
        if (msgs.isEmpty()) {
            return
        }
        val disposable = MsgTextFormatter
                .createText(context, imEngine, msgs.toIntArrayList())
                .subscribe(this::onCopyToClipboardSuccess, this::onCopyToClipboardError)
        disposables.add(disposable)
    }

    /**
     * The confirmation is shown before the command starts; calls are ignored while a previous spam
     * command is still active or when msgs is empty.
     */
    fun markAsSpam(msgs: Collection<Msg>) {
        if (!isActive(markSpamDisposable) && msgs.isNotEmpty()) {
            actionsView?.showSpamConfirm()
            val cmd = MsgsMarkCmd(state.dialogId, msgs.toIntArrayList(), spam = true, important = false, useId = HeaderLogTag.TAG)
            markSpamDisposable = imEngine.executeRx(this, cmd).subscribe(this::onMsgMarkAsSpamSuccess, this::onMsgMarkAsSpamError)
        }
    }

    fun cancelDelete() {
        deleteDisposable?.dispose()
        deleteDisposable = null
    }

    fun cancelSpam() {
        markSpamDisposable?.dispose()
        markSpamDisposable = null
    }

    /**
     * Unlike setDeleteForAllChecked, this also persists the flag through DialogFlagCmd.
     */
    fun setDeleteForAll(flag: Boolean) {
        state.deleteForAll = flag
        imEngine.submitCommand(DialogFlagCmd(flag, useId = HeaderLogTag.TAG))
    }

    /**
     * Ignored during the initial load because onLoadInitSuccess overwrites deleteForAll with the
     * loaded flag.
     */
    fun setDeleteForAllChecked(flag: Boolean) {
        if (state.loadingInit) return
        state.deleteForAll = flag
        updateView()
    }

    /**
     * Same single-flight guard as markAsSpam, using deleteDisposable; messages are sent by local
     * id.
     */
    fun deleteMsgs(msgs: Collection<Msg>, forAll: Boolean) {
        if (!isActive(deleteDisposable) && msgs.isNotEmpty()) {
            actionsView?.showDeleteConfirm()
            val cmd = MsgsMarkCmd(state.dialogId, msgs.toIntArrayList(), delete = true, forAll = forAll, important = false, useId = HeaderLogTag.TAG)
            deleteDisposable = imEngine
                    .executeRx(this, cmd)
                    .subscribe(this::onMsgDeleteSuccess, this::onMsgDeleteError)
        }
    }

    /**
     * Only the entry for the current dialog id is copied into state, then a reload is started if
     * that data carries marks.
     */
    fun onDialogChanged(dialogs: EntityIntMap<Dialog>) {
        if (state.loadingInit) return // Wait first load

        state.dialogs.copyEntry(dialogs, state.dialogId)

        updateAllByActual()
        updateView()
    }

    private fun loadDialog(dialogId: Int) {
        // Load dialog
        state = HeaderState()
        state.hasMore = true
        state.dialogId = dialogId
        state.member = state.member

        // Events are observed on the main thread so their handling can touch state and the view.
        val disposable = imEngine
                .observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(EngineEventConsumer(this))
        disposables.add(disposable)

        updateView()

        // loadingInit is set before the request so onDialogChanged, updateAllByCache and
        // updateAllByActual hold off until the response arrives.
        if (!state.loadingInit) {
            state.loadingInit = true
            updateView()

            disposables.add(imEngine
                    .submitRx(LoadInitCmd(state.dialogId, HeaderLogTag.TAG))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onLoadInitSuccess(it as LoadInitCmd.Response) }, this::onLoadInitError))
        }
    }

    private fun resetState() {
        disposables.clear()
        state = HeaderState()
        updateView()
    }

    /**
     * The dialog id is read first because resetState replaces state and would lose it.
     */
    fun reload() {
        if (state.hasMore) {
            val dialogId = state.dialogId
            resetState()
            loadDialog(dialogId)
        }
    }

    /**
     * Runs only while the stored dialogs report marks, with one request at a time through
     * loadingActual. The success handler calls this again, so loads repeat until hasMarks turns
     * false or a request fails.
     */
    private fun updateAllByActual() {
        if (state.dialogs.hasMarks()) {
            if (state.loadingInit || state.loadingActual) return

            state.loadingActual = true
            disposables.add(imEngine
                    .submitRx(LoadAllByActualCmd(state.dialogId, HeaderLogTag.TAG))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ onUpdateAllByActualSuccess(it as LoadAllByActualCmd.Response) }, this::onUpdateAllByActualError))
        }
    }

    /**
     * Has no in-flight guard; each success overwrites dialogs and the flag and may start an actual
     * load.
     */
    fun updateAllByCache() {
        if (state.loadingInit) return

        val disposable = imEngine
                .submitRx(LoadAllByCacheCmd(state.dialogId))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ onUpdateAllByCacheSuccess(it as LoadAllByCacheCmd.Response) }, this::onUpdateAllByCacheError)
        disposables.add(disposable)
    }

    /**
     * Example: if the provider returns REPLY, FORWARD, DELETE, PIN and RETRY with forwardEnabled
     * false, the view receives REPLY and DELETE.
     */
    private fun updateView() {
        val view = actionsView
        if (view != null) {
            // Actions
            val msgs = state.messages
            val actions = MsgActionsProvider.getMsgActions(imEngine, state.getDialog(), state.messages).toMutableList()
            actions.remove(MsgAction.RETRY) // Disable all retry operations
            actions.removeIf(MsgAction.REPLY, !state.replyEnabled)
            actions.removeIf(MsgAction.FORWARD, !state.forwardEnabled)
            actions.removeIf(MsgAction.DELETE, !state.deleteEnabled)
            actions.remove(MsgAction.PIN)
            actions.remove(MsgAction.UNPIN) // Disable pin/unpin

            // Other
            val markUnreadEnabled = MsgCheckUtils.hasUnreadIncomingMsgsFor(imEngine, state.getDialog(), state.messages)

            view.setState(msgs, actions, markUnreadEnabled, state.deleteForAll)
        }
        // Runs on every update, so an active command keeps its confirmation shown, including on a
        // newly created view.
        if (isActive(deleteDisposable)) {
            actionsView?.showDeleteConfirm()
        }
        if (isActive(markSpamDisposable)) {
            actionsView?.showSpamConfirm()
        }
    }

    /**
     * Commands identify messages by localId.
     */
    private fun Collection<Msg>.toIntArrayList() = map { it.localId }.toIntArrayList()

    private fun isActive(d: Disposable?) = d != null && !d.isDisposed

    /**
     * Errors are logged only while a view is attached.
     */
    private fun showError(e: Throwable) {
        actionsView?.let { HeaderActionsVc.logError(e) }
    }

    private fun onCopyToClipboardSuccess(text: String) {
        ClipboardUtils.copyText(context, text)
        actionsView?.let { HeaderActionsVc.logNotifyId(NotifyId.COPY_TO_CLIPBOARD_DONE) }
    }

    private fun onCopyToClipboardError(e: Throwable) = showError(e)

    private fun onMsgMarkAsSpamSuccess(result: Boolean) {
        actionsView?.hideSpamConfirm()
    }

    private fun onMsgMarkAsSpamError(e: Throwable) {
        actionsView?.hideSpamConfirm()
        showError(e)
    }

    private fun onMsgDeleteSuccess(result: Boolean) {
        actionsView?.hideDeleteConfirm()
    }

    private fun onMsgDeleteError(e: Throwable) {
        actionsView?.hideDeleteConfirm()
        showError(e)
    }

    /**
     * loadingInit is cleared first; otherwise updateAllByActual would return without loading.
     */
    private fun onLoadInitSuccess(result: LoadInitCmd.Response) {
        state.loadingInit = false
        state.dialogs = result.dialogs
        state.deleteForAll = result.deleteForAllFlag
        updateAllByActual()
        updateView()
    }

    /**
     * Clearing loadingInit on failure re-enables the later loads and the delete-for-all checkbox.
     */
    private fun onLoadInitError(e: Throwable) {
        state.loadingInit = false

        updateView()
        showError(e)
    }

    private fun onUpdateAllByCacheSuccess(resp: LoadAllByCacheCmd.Response) {
        state.dialogs = resp.dialogs
        state.deleteForAll = resp.deleteForAllFlag
        updateAllByActual()
        updateView()
    }

    private fun onUpdateAllByCacheError(e: Throwable) {
        updateView()
        showError(e)
    }

    /**
     * loadingActual is cleared before updateAllByActual so the next round can start.
     */
    private fun onUpdateAllByActualSuccess(resp: LoadAllByActualCmd.Response) {
        state.loadingActual = false
        state.dialogs = resp.dialogs
        state.deleteForAll = resp.deleteForAllFlag
        updateAllByActual()
        updateView()
    }

    private fun onUpdateAllByActualError(e: Throwable) {
        state.loadingActual = false
        updateView()
        showError(e)
    }

    /**
     * Every click acts on state.messages, the selection last passed to setMsgs.
     */
    inner class ActionsViewListenerImpl : ActionsViewListener {
        override fun onClose() {
            callback?.onLoading()
        }

        /**
         * The chosen flag is persisted before the delete command is issued.
         */
        override fun onDeleteClick(forAll: Boolean) {
            callback?.onError()
            setDeleteForAll(forAll)
            deleteMsgs(state.messages, forAll)
        }

        override fun onForwardClick() {
            callback?.onError()
            callback?.onMessagesLoaded(state.messages)
        }

        override fun onReplyClick() {
            callback?.onError()
            callback?.onMessagesAdded(state.messages)
        }

        override fun onCopyClick() {
            callback?.onError()
            copyMsgs(state.messages)
        }

        override fun onDeleteCancel() {
            cancelDelete()
        }

        override fun onSpamClick() {
            callback?.onError()
            markAsSpam(state.messages)
        }

        override fun onSpamCancel() {
            cancelSpam()
        }
    }
}
