/*
 * Shows one pinned message of a dialog in a message-list view and keeps it current. A host calls
 * updateMsgId or reload, which replace the ContentState, subscribe to engine events and both audio
 * players, and submit LoadInitCmd. Its result stores dialogs and members, then starts
 * LoadAllByActualCmd while a refresh is needed. Later changes go through onDialogsChanged,
 * onUsersChanged, onGroupsChanged and the audio update methods, which write into state and rebind
 * the MsgListController. Engine results are observed on the Android main thread, and every
 * subscription lives in one CompositeDisposable that resetState clears.
 */
package com.vk.im.ui.components.pinned_msg.content

import android.content.Context
import android.content.res.Configuration
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.ImEngine
import com.vk.im.engine.concurrent.ImExecutors
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgHistory
import com.vk.im.engine.models.messages.PinnedMsg
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.collection.emptyIntCollection
import com.vk.im.log.LogManager
import com.vk.im.ui.R
import com.vk.im.ui.bridge.ImBridge
import com.vk.im.ui.components.LifecycleComponent
import com.vk.im.ui.components.common.MsgAction
import com.vk.im.ui.components.common.NotifyId
import com.vk.im.ui.components.pinned_msg.content.commands.LoadAllByActualCmd
import com.vk.im.ui.components.pinned_msg.content.commands.LoadAllByCacheCmd
import com.vk.im.ui.components.pinned_msg.content.commands.LoadInitCmd
import com.vk.im.ui.components.viewcontrollers.msg_list.MsgListController
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList
import com.vk.im.ui.media.audio.AudioPlayer
import com.vk.im.ui.media.audiomsg.AudioMsgPlayer
import com.vk.im.ui.msgtext.PinnedMsgFormatter as PinnedMsgToTextLoader
import com.vk.im.ui.utils.ClipboardUtils
import com.vk.im.ui.views.span.OnSpanClickListener
import com.vk.im.ui.views.span.SpanClickAction
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign

/**
 * Must be driven from the UI thread; isCompact only decides whether stickers are enabled in
 * bindView, and the two span helpers are copied into state on each load.
 */
@Suppress("unused")
@UiThread
class PinnedMsgComponent(
        private val context: Context,
        val imEngine: ImEngine,
        val mediaHelper: ImBridge,
        val audioPlayer: AudioPlayer,
        val audioMsgPlayer: AudioMsgPlayer,
        private val textSpanHelper: OnSpanClickListener,
        private val linkSpanHelper: SpanClickAction,
        private val isCompact: Boolean
) : LifecycleComponent() {

    /**
     * Exists only between onCreateView and onDestroyView; every use goes through ?. or an early
     * return, so changes made without a view stay in state and are shown by render in the next
     * onCreateView.
     */
    private var msgList: MsgListController? = null
    /**
     * Replaced whole by loadPinnedMsg and resetState; ready marks that an id was loaded, visible
     * is set while LoadInitCmd is pending, and enabled is set while LoadAllByActualCmd is pending.
     */
    private var state: ContentState =
            ContentState()
    // listeners
    private val audioListener: AudioListener =
            AudioListener(this)
    private val audioMsgListener: AudioMsgListener =
            AudioMsgListener(this)
    /**
     * Holds the event subscription and every command subscription; resetState calls clear, which
     * disposes them but leaves the container usable for the next load.
     */
    private val disposables = CompositeDisposable()
    // api
    var listener: ContentListener? = null

    /**
     * Makes a fresh controller each time and calls render, so state gathered earlier, including a
     * pending load, is shown at once.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        val msgList = MsgListController(inflater, container, false)
        msgList.callback = ContentCallbacks(this)

        this.msgList = msgList
        render()
        return msgList.view
    }

    override fun onStart() {
        super.onStart()
        msgList?.attach()
    }

    override fun onStop() {
        super.onStop()
        msgList?.detach()
    }

    /**
     * After release the controller is dropped and later binds become no-ops; state and
     * subscriptions remain until onDestroy or resetState.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        msgList?.release()
        msgList = null
    }

    /**
     * Only a loaded component holds subscriptions and player listeners, so the reset is skipped
     * otherwise.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (state.ready) {
            resetState()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        msgList?.pauseStb()
    }

    /**
     * Null clears any loaded message and leaves the list blank; a non-null id always starts a
     * fresh load, even if it equals the current one.
     */
    fun updateMsgId(msgId: Int?) {
        if (state.ready) {
            resetState()
        }

        if (msgId != null) {
            loadPinnedMsg(msgId)
        }
    }

    fun getChildView(position: Int): View? {
        return msgList?.findViewForPosition(position)
    }

    /**
     * Does nothing before the first load; the id must be read from state before resetState
     * replaces it.
     */
    fun reload() {
        if (state.ready) {
            val msgId = state.position
            resetState()

            loadPinnedMsg(msgId)
        }
    }

    private fun loadPinnedMsg(msgId: Int) {
        // Subscribed before state is replaced; the subscription sits in disposables, so the next
        // resetState ends it.
        disposables += imEngine.observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(EventConsumer(this))
        audioPlayer.addListener(audioListener)
        audioMsgPlayer.addListener(audioMsgListener)

        // reset
        state =
                ContentState()
        state.ready = true
        state.position = msgId
        state.member = imEngine.member
        state.audioTrack = audioPlayer.getCurrentTrack()
        state.audioMsgTrack = audioMsgPlayer.currentTrack
        state.textSpan = textSpanHelper
        state.clickSpan = linkSpanHelper

        render()

        // On the fresh state this starts LoadInitCmd; visible stays true until onLoadInitSuccess,
        // and while it is true the change handlers and loadAllByActual return early.
        if (!state.visible) {
            state.visible = true
            disposables += imEngine.submitRx(LoadInitCmd(state.position))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::onLoadInitSuccess, ::onLoadInitError)
        }
    }

    private fun resetState() {
        disposables.clear()
        audioMsgPlayer.removeListener(audioMsgListener)
        audioPlayer.removeListener(audioListener)

        // reset
        state =
                ContentState()

        // Rebinds from the blank state, which passes null entries to the list even if no load
        // follows.
        bindView()
    }

    /**
     * Skipped while the initial load is pending; its result goes through the same store-and-rebind
     * path as onLoadInitSuccess.
     */
    fun loadAllByCache() {
        if (state.visible) {
            return
        }

        disposables += imEngine.submitRx(LoadAllByCacheCmd(state.position))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onUpdateAllByCacheSuccess, ::onUpdateAllByCacheError)
    }

    fun onDialogsChanged(changes: EntityIntMap<Dialog>) {
        if (state.visible) {
            return
        }
        // Only changes that include the shown dialog's key matter.
        if (!changes.isKnown(state.position)) {
            return
        }

        val currDialog = state.dialogs.getValue(state.position)
        val currPinnedMsg = currDialog?.pinnedMsg
        // A missing dialog or pinned message counts as id -1, so two missing ones compare equal;
        // current 5 and new 7 returns below, while 5 and 5 goes on.
        val currPinnedMsgId = currPinnedMsg?.id ?: -1
        val newDialog = changes.getValue(state.position)
        val newPinnedMsg = newDialog?.pinnedMsg
        val newPinnedMsgId = newPinnedMsg?.id ?: -1
        if (currPinnedMsgId != newPinnedMsgId) {
            return
        }

        if (newPinnedMsg == null) {
            return
        }
        // Same id but different content, such as an edited pinned message, copies only that entry
        // into state and rebinds; equal content is ignored.
        if (currPinnedMsg != newPinnedMsg) {
            state.dialogs.copyEntry(changes, state.position)
            bindDialog()
        }
    }

    fun onUsersChanged(changes: EntityIntMap<User>) {
        if (state.visible) {
            return
        }

        // Only users already held in state.members are passed on to the list.
        val intersection = state.members.users.presentKeysOf(changes)
        msgList?.addItems(intersection)
    }

    fun onGroupsChanged(changes: EntityIntMap<Group>) {
        if (state.visible) {
            return
        }

        val intersection = state.members.groups.presentKeysOf(changes)
        msgList?.bindGroups(intersection)
    }

    fun updateAudioState() {
        state.audioTrack = audioPlayer.getCurrentTrack()
        bindPlayingState()
    }

    fun updateAudioMsgState() {
        state.audioMsgTrack = audioMsgPlayer.currentTrack
        bindAudioMsgState()
    }

    private fun loadAllByActual() {
        // The local flag is true when dialogs carry no marks and members need no sync; then there
        // is nothing to refresh.
        val hasMarks = state.dialogs.hasMarks().not() && state.members.needsSync().not()
        if (hasMarks) {
            return
        }
        if (state.visible) {
            return
        }
        // Prevents a second LoadAllByActualCmd while one runs; both result handlers clear the
        // flag.
        if (state.enabled) {
            return
        }

        state.enabled = true
        disposables += imEngine.submitRx(LoadAllByActualCmd(state.position))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onUpdateAllByActualSuccess, ::onUpdateAllByActualError)
    }

    fun showMsgActions() {
        val dialog = state.dialogs.getValue(state.position)
        val pinnedMsg = dialog?.pinnedMsg
        // Actions are offered only when a stored dialog has a pinned message, and COPY is the only
        // action given.
        val wrappedMsg = when {
            dialog != null && pinnedMsg != null -> pinnedMsg.toMsgFromUser()
            else -> null
        }
        if (wrappedMsg != null) {
            msgList?.showMsgActions(wrappedMsg, listOf(MsgAction.COPY), false, false)
        }
    }

    fun copyMsgText() {
        // The text is built on ImExecutors.scheduler and reaches the clipboard on the main thread.
        disposables += PinnedMsgToTextLoader.createText(context, imEngine, state.position)
                .subscribeOn(ImExecutors.scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onCopyMsgToClipboardSuccess, ::onCopyMsgToClipboardError)
    }

    /* internal render functions */

    private fun render() {
        // Copied into a local so the null check smart-casts it for the rest of the method.
        val msgList = msgList
        if (msgList == null) {
            return
        }

        bindView()
        bindPlayingState()
        bindAudioMsgState()

        // While the initial load is pending the list gets null entries, so no dialog data is drawn
        // yet.
        when {
            state.visible -> msgList.setEntries(this, null)
            else -> bindDialog()
        }
    }

    private fun bindView() {
        msgList?.setMember(state.member)
        msgList?.setEntries(this, null)
        msgList?.setStackFromEnd(true)
        msgList?.setEmptyText(context.getString(R.string.vkim_pinned_msg_not_found))
        msgList?.setActive(false)
        msgList?.setStackFromEnd(imEngine.config.isStackFromEnd)
        msgList?.setStickersEnabled(isCompact)
        msgList?.setStickersPaused(imEngine.config.isStickersPaused)
        msgList?.setSpanClickListener(state.textSpan)
        msgList?.setSpanClickAction(state.clickSpan)
    }

    private fun bindPlayingState() {
        msgList?.setAudioTrack(state.audioTrack)
    }

    private fun bindAudioMsgState() {
        msgList?.setAudioMsgTrack(state.audioMsgTrack)
    }

    private fun bindDialog() {
        // A missing dialog falls back to an empty Dialog, so setDialog always gets an object.
        val dialog = state.dialogs.getValue(state.position) ?: Dialog()
        val pinnedMsg = dialog.pinnedMsg
        val entries = if (pinnedMsg != null) {
            val wrappedMsg = pinnedMsg.toMsgFromUser()
            // The pinned message is wrapped as a one-message history so the ordinary entry list
            // can draw it.
            val history = MsgHistory(listOf(wrappedMsg), emptyIntCollection(), false, false, false, false)
            EntryList(history, Int.MAX_VALUE)
        } else {
            EntryList()
        }
        val profiles = state.members.toProfiles()

        msgList?.setDialog(dialog)
        msgList?.setEntries(this, entries)
        msgList?.setProfiles(profiles)
    }

    private fun showError(e: Throwable) {
        msgList?.showError(e)
    }

    /* utils */

    private fun PinnedMsg.toMsgFromUser(): MsgFromUser {
        return MsgFromUser(this)
    }

    /* callbacks */

    private fun onLoadInitSuccess(r: LoadInitCmd.Response) {
        state.visible = false
        state.dialogs = r.dialogs
        state.members = r.members

        loadAllByActual()
        bindDialog()
    }

    private fun onLoadInitError(e: Throwable) {
        ContentLogs.logger.error(e)
        showError(e)
    }

    private fun onUpdateAllByCacheSuccess(r: LoadAllByCacheCmd.Response) {
        state.dialogs = r.dialogs
        state.members = r.members

        loadAllByActual()
        bindDialog()
    }

    private fun onUpdateAllByCacheError(e: Throwable) {
        ContentLogs.logger.error(e)
        showError(e)
    }

    private fun onUpdateAllByActualSuccess(r: LoadAllByActualCmd.Response) {
        state.enabled = false
        state.dialogs = r.dialogs
        state.members = r.members

        // Runs again after each result, so refreshing repeats while dialogs still have marks or
        // members still need sync; enabled was cleared first, so the guard lets it through.
        loadAllByActual()
        bindDialog()
    }

    private fun onUpdateAllByActualError(e: Throwable) {
        // Clearing the flag lets a later cache or init result start another actual load.
        state.enabled = false
        ContentLogs.logger.error(e)
        showError(e)
    }

    private fun onCopyMsgToClipboardSuccess(text: String) {
        ClipboardUtils.copyText(context, text)
        msgList?.showNotification(NotifyId.COPY_TO_CLIPBOARD_DONE)
    }

    private fun onCopyMsgToClipboardError(e: Throwable) {
        // Clipboard errors go to this class's own logger, while load errors use
        // ContentLogs.logger.
        log.error(e)
        msgList?.showError(e)
    }

    private companion object {
        private val log = LogManager.getLogger(PinnedMsgComponent::class.java)!!
    }
}
