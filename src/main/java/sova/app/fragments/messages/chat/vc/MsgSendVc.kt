/*
 * Drives the input bar of one chat screen: it binds the write bar, the emoji and sticker popup and
 * the bot keyboard popup. It turns the current dialog's write permission and chat settings into a
 * State, and setState maps that state to the write-bar actions that are allowed and to whether the
 * bar or the disabled banner is shown. Text, attachments and mentions flow from the write bar into
 * sendMessage, which sends certain attachments on their own, edits or deletes the message being
 * edited, or sends a new message through the ChatView callback. Drafts go to and come from
 * DraftStorage on lifecycle calls, peer switches and edit-mode changes. bindViews must run before
 * the methods that touch the lateinit views, and saveState/restoreState carry the dialog, forward
 * ids and an unfinished edit across recreation.
 */
package sova.app.fragments.messages.chat.vc

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.support.annotation.UiThread
import android.support.v4.util.ArraySet
import android.text.Editable
import android.text.InputFilter
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText

import com.vk.common.view.chat.WriteBarDisabled
import com.vk.core.extensions.setClickListener
import com.vk.core.network.ServerTimeDiff
import com.vk.core.util.KeyboardUtils
import com.vk.core.util.RxUtils
import io.reactivex.functions.Action
import com.vk.core.util.TextWatcherAdapter
import com.vk.core.vc.KeyboardController
import com.vk.dto.stickers.StickerItem
import com.vk.im.engine.models.PeerType
import com.vk.im.engine.models.WritePermission
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.utils.collection.toIntArraySet
import com.vk.im.ui.components.bot_keyboard.BotKeyboardComponent
import com.vk.im.ui.components.bot_keyboard.BotKeyboardSizer
import com.vk.im.ui.components.dialogs_list.formatters.LinkFormatter
import com.vk.im.ui.utils.mentions.MentionsUtils
import com.vk.navigation.NavigationArgs
import com.vk.stickers.AnimationConstants
import com.vk.stickers.StickerCache
import com.vk.stickers.popup.KeyboardPopup

import sova.x.NewsEntry
import sova.x.R
import sova.x.attachments.Attachment
import sova.x.attachments.FwdMessagesAttachment
import sova.x.attachments.GraffitiAttachment
import sova.x.attachments.MarketAttachment
import sova.x.attachments.PendingAudioMessageAttachment
import sova.x.attachments.PendingGraffitiAttachment
import sova.x.attachments.PendingPhotoAttachment
import sova.x.attachments.PendingStoryAttachment
import sova.x.attachments.PostAttachment
import sova.x.attachments.PromoPostAttachment
import sova.x.attachments.StickerAttachment
import sova.x.auth.AuthSession
import sova.app.fragments.messages.chat.ChatFragment
import sova.im.AttachConverter
import sova.im.AttachmentMapper
import sova.app.media.audio.AudioMessageUtils
import sova.x.ui.WriteBar

/**
 * Контроллер отправки сообщений и управления режимами набора сообщений
 *
 * Режимы
 * NORMAL - обычный набор
 * EDITING - режим редактирования
 * KICKED - показывает, что пользователь кикнут
 * LEFT - показывает, что пользователь покинул чат
 * CHANNEL - канал
 * DISABLED - запись запрещена
 */
@UiThread
class MsgSendVc(
    private val imEngine: com.vk.im.engine.ImEngine,
    private val imBridge: com.vk.im.ui.bridge.ImBridge,
    private val activity: Activity,
    private val peerId: Int
) {

    /**
     * Bundle keys for saveState and restoreState; restoreState reads nothing unless KEY_DIALOG is
     * present, and the presence of KEY_EDIT_MSG_ID decides whether edit mode is restored.
     */
    companion object {
        const val KEY_FWD_MESSAGES = "fwd_messages"
        const val KEY_DIALOG = "dialog"
        const val KEY_USERS = "users"
        const val KEY_EDIT_MSG_ID = "edit_msg_id"
        const val KEY_BODY = "body"
        const val KEY_ATTACHMENTS = "attachments"
        const val KEY_ATTACHMENTS_IDS = "attachments_ids"
        const val KEY_MENTIONS = "mentions"

        /**
         * Compared in onActivityResult for the forwarded-messages picker; it is below the 10000
         * threshold that sends results to the write bar instead.
         */
        const val REQUEST_CODE_FWD_MESSAGES = 200

        /**
         * Token for handler.postAtTime, so showBotKeyboardPopup can cancel only the delayed bot
         * keyboard show; the untokened postDelayed runnables are left alone.
         */
        private val DELAYED_TOKEN = Any()
    }

    /**
     * setState allows sending actions only in NORMAL and LEFT; DISABLED, KICKED and CHANNEL hide
     * the bar behind the disabled banner; EDITING keeps the bar visible with a length filter.
     */
    enum class State { NORMAL, EDITING, KICKED, LEFT, CHANNEL, DISABLED }

    private lateinit var rootView: View
    private lateinit var writeBarView: WriteBar
    private lateinit var writeBarDisabled: WriteBarDisabled
    private lateinit var sendButton: View
    /**
     * Sticker and emoji panel, created in bindViews and hosted by the emoji popup;
     * StickersCallbacks receives its events.
     */
    private lateinit var stickersView: AnimationConstants
    private lateinit var editInput: EditText

    /**
     * Both popups stay null until getOrCreateEmojiPopup or getOrCreateBotKeyboardPopup first
     * builds them, so other reads use null-safe calls or hidePopupIfShown.
     */
    private var emojiPopup: KeyboardPopup? = null
    private var botKeyboardPopup: KeyboardPopup? = null

    /**
     * Non-null only while a message is being edited; setDialog uses it to pick EDITING over
     * NORMAL, and sendMessage sends its localId so the send becomes an edit (0 means a new
     * message).
     */
    private var editMessage: MsgFromUser? = null
    private var dialog: Dialog? = null

    /**
     * Only setState assigns this, and each assignment also reconfigures the write bar.
     */
    private var state = State.NORMAL
    /**
     * Handed to the write bar's forward action and to StickersCallbacks.getForwardIds.
     * setForwardIds, setForwardId and restoreState replace it as a whole; it is not changed in
     * place.
     */
    private var fordwardIds: Set<Int> = mutableSetOf()
    private lateinit var callback: ChatView
    /**
     * True only while restoreDraft runs. During that time WriteBarListener does not send re-added
     * attachments on their own, and onTextTyping does not scroll.
     */
    private var restoringDraft = false

    /**
     * Main-looper handler for delayed popup work; onDestroy removes all of its callbacks and
     * messages.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Bound to the constructor peer; setPeerId moves it to another peer.
     */
    private val draftManager = DraftStorage(peerId, activity.applicationContext)
    private val botKeyboardController = BotKeyboardComponent(imEngine, activity, peerId)
    private val stickersPopupListener = StickersPopupListener()
    /**
     * Tints for the popup toggle icons: the accent colour marks the open popup and gray the closed
     * one (see StickersPopupListener).
     */
    private val accentColor = activity.resources.getColor(R.color.accent_blue)
    private val grayColor = activity.resources.getColor(R.color.light_blue_gray)


    /**
     * The order matters: the draft is saved under the old peer before the draft storage moves to the new peer,
     * and the bar is cleared so the old text is not restored into the new peer's input.
     */
    fun setPeerId(peerId: Int) {
        saveDraft()
        clearInput()
        draftManager.setPeerId(peerId)
        writeBarView.peerId = peerId
        // The placeholder Dialog carries only the new id; setDialog recomputes the mode and the
        // bot keyboard state from it.
        botKeyboardController.loadDialog(peerId)
        setDialog(Dialog().also { it.dialogId = peerId })
        // Runs last, so the new peer's draft fills the bar that clearInput just emptied.
        restoreDraft()
    }

    fun getWriteBarView() = writeBarView

    fun getDialog() = dialog

    fun getCallback() = callback

    fun isNormalState() = state == State.NORMAL

    /**
     * Read by WriteBarListener so that attachments re-added from a draft are not sent on their
     * own.
     */
    fun isRestoringDraft() = restoringDraft

    /**
     * Must be called once before the other view methods. It fills every lateinit view, configures
     * the write bar for the constructor peerId, applies navigation arguments through
     * restoreAttachments, and then wires the listeners.
     */
    fun bindViews(cb: ChatView, view: View, savedInstanceState: Bundle?) {
        callback = cb
        rootView = view

        writeBarDisabled = rootView.findViewById<View>(R.id.write_bar_disabled) as WriteBarDisabled
        writeBarView = rootView.findViewById(R.id.write_bar)
        sendButton = writeBarView.findViewById(R.id.writebar_send)
        editInput = writeBarView.findViewById<View>(R.id.writebar_edit) as EditText

        writeBarView.peerId = peerId
        writeBarView.setFragment(callback.getFragment())
        writeBarView.setResultFragment(callback.getRouter())
        writeBarView.setAllowAutoUpload(false)
        // Both money flags use canSendMoney here; once a dialog is set, setState recomputes them
        // from the dialog's own fields.
        writeBarView.setMoneySendAllowed(imBridge.selectionChecker.canSendMoney(peerId))
        writeBarView.setMoneyRequestAllowed(imBridge.selectionChecker.canSendMoney(peerId))
        writeBarView.setGraffitiAllowed(true)
        writeBarView.setAudioMsgRecordingAllowed(true)
        writeBarView.setSessionInfo(false, AuthSession.getCurrent().profile)
        // IME_FLAG_NO_EXTRACT_UI stops the soft keyboard from opening its full-screen extract
        // editor, for example in landscape.
        editInput.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI

        stickersView = AnimationConstants(rootView.context)

        // Runs before the WriteBarListener below is registered.
        restoreAttachments(savedInstanceState)

        // One StickersCallbacks instance serves both the write bar's auto-suggest popup and the
        // sticker panel.
        val listener = StickersCallbacks()
        writeBarView.setAutoSuggestPopupListener(listener)
        stickersView.setListener(listener)
        writeBarView.setWriteBarListener(WriteBarListener())
        editInput.addTextChangedListener(EditTextWatcher())

        // Tapping the input closes whichever popup is open and brings up the soft keyboard in its
        // place.
        editInput.setClickListener {
            hidePopupIfShown(emojiPopup)
            hidePopupIfShown(botKeyboardPopup)
            KeyboardUtils.show(it)
        }
    }

    /**
     * A null bundle does nothing. Each navigation key is handled on its own, in this order:
     * forwards, post, photos, text, attachment array, dialog. A missing key is skipped.
     */
    fun restoreAttachments(savedInstanceState: Bundle?) {
        val args = savedInstanceState ?: return
        if (args.containsKey(NavigationArgs.FWD_KEY)) {
            val messagesId = args.getIntegerArrayList(NavigationArgs.FWD_KEY)
            writeBarView.addForwardIds(messagesId)
        }

        if (args.containsKey(NavigationArgs.POST_KEY)) {
            val entry = args.getParcelable<NewsEntry>(NavigationArgs.POST_KEY) as NewsEntry
            // A post entry becomes one attachment: type 12 gives PromoPostAttachment, type 0 gives
            // PostAttachment, any other type gives the entry's first attachment, and an entry with
            // no attachments gives nothing.
            val attachment: Attachment? =
                if (entry.type == 12)
                    PromoPostAttachment(entry)
                else if (entry.type == 0)
                    PostAttachment(entry)
                else if (entry.attachments.size > 0)
                    entry.attachments[0]
                else null

            if (attachment != null) {
                writeBarView.addAttachment(attachment)
            }
        }
        if (args.containsKey(NavigationArgs.PHOTOS_KEY)) {
            val paths = args.getStringArrayList(NavigationArgs.PHOTOS_KEY)!!
            for (path in paths) {
                writeBarView.addAttachment(PendingPhotoAttachment(path))
            }
        }
        if (args.containsKey(NavigationArgs.TEXT_KEY)) {
            writeBarView.setText(args.getString(NavigationArgs.TEXT_KEY))
        }
        if (args.containsKey(NavigationArgs.ATTACHMENTS_KEY)) {
            val parcels = args.getParcelableArray(NavigationArgs.ATTACHMENTS_KEY)!!
            for (parcelable in parcels) {
                writeBarView.addAttachment(parcelable as Attachment)
            }
        }
        if (args.containsKey(NavigationArgs.DIALOG_KEY)) {
            // A null dialog under the key returns early; this is the last block, so nothing else
            // is skipped.
            val dialog = args.getParcelable<Dialog>(NavigationArgs.DIALOG_KEY) ?: return
            setDialog(dialog)
        }
    }

    /**
     * Restores the draft only in NORMAL, so an edit in progress is not overwritten by draft
     * content.
     */
    fun onResume() {
        if (state == State.NORMAL) {
            restoreDraft()
        }
        writeBarView.onResume(activity)
        updateRecordingAvailability()
    }

    /**
     * Saves only in NORMAL, so the text of a message being edited is not stored as a draft. It
     * then reports the peer and whether the bot keyboard is visible to the callback.
     */
    fun onPause() {
        if (state == State.NORMAL) {
            saveDraft()
        }
        writeBarView.onPause(activity)
        callback.sendFwdCount(peerId, botKeyboardController.isVisible())
    }

    /**
     * The dialog and forward ids are always written; the edit data, including the KEY_EDIT_MSG_ID
     * marker that restoreState checks, is written only in EDITING.
     */
    fun saveState(outState: Bundle) {
        outState.putParcelable(KEY_DIALOG, dialog)
        outState.putIntegerArrayList(KEY_USERS, ArrayList(fordwardIds))

        if (state != State.EDITING) return

        val attach = writeBarView.attachments
        val forwardAttach = attach
            .filterIsInstance<FwdMessagesAttachment>()
            .firstOrNull()
        // Only the first forward attachment's ids are kept; with no forward attachment an empty
        // list is stored.
        val fwdMsgIds: List<Int> = forwardAttach?.messageIds ?: emptyList()

        outState.putIntegerArrayList(KEY_FWD_MESSAGES, ArrayList<Int>(fwdMsgIds))
        outState.putParcelable(KEY_EDIT_MSG_ID, editMessage)
        outState.putString(KEY_BODY, writeBarView.text)
        outState.putParcelableArrayList(KEY_ATTACHMENTS, writeBarView.attachments)
        // Local ids are stored apart from the parcelled attachments and put back by index in
        // restoreState, so both lists must keep the same order. For example, attachments with
        // localIds 5 and 9 store [5, 9], and on restore attaches[0] gets 5 and attaches[1] gets 9.
        val attaches = attach.map { it.localId }
        outState.putIntegerArrayList(KEY_ATTACHMENTS_IDS, ArrayList(attaches))
        outState.putString(KEY_MENTIONS, MentionsUtils.serialize(editInput))
    }

    /**
     * Without KEY_DIALOG nothing is restored. With it, the dialog and forward ids are assigned
     * directly, bypassing setDialog, so no state or bot keyboard update happens. Only when the
     * edit marker is also present does it go back into edit mode through fillEditFields.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null || !savedInstanceState.containsKey(KEY_DIALOG)) return

        dialog = savedInstanceState.getParcelable(KEY_DIALOG)
        fordwardIds = ArraySet<Int>(savedInstanceState.getIntegerArrayList(KEY_USERS))

        // A missing edit message means no edit was in progress at save time, so the edit fields
        // are left empty.
        savedInstanceState.get(KEY_EDIT_MSG_ID) ?: return

        editMessage = savedInstanceState.getParcelable(KEY_EDIT_MSG_ID)
        val attaches = savedInstanceState.getParcelableArrayList<Attachment>(KEY_ATTACHMENTS)
        val attachesIds = savedInstanceState.getIntegerArrayList(KEY_ATTACHMENTS_IDS)
        for (i in 0 until attaches.size) {
            attaches[i].localId = attachesIds[i]
        }


        // A missing body falls back to an empty string.
        val body = savedInstanceState.getString(KEY_BODY, "")
        val mentions = savedInstanceState.getString(KEY_MENTIONS)
        val fwdMessages = savedInstanceState.getIntegerArrayList(KEY_FWD_MESSAGES)
        fillEditFields(body, mentions, fwdMessages, attaches)
    }

    /**
     * A missing intent or missing extras give peer 0 and an empty id list.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val resultPeerId = data?.getIntExtra("result_peer_id", 0) ?: 0
        val fwdIds = data?.getIntegerArrayListExtra("key_fwd_ids") ?: arrayListOf()

        // результат для самой панели ввода
        if (requestCode > 10000) {
            writeBarView.onActivityResult(requestCode, resultCode, data)
            return
        }

        // Возвращаемся из мультиселекта пересланных, например
        if (requestCode == REQUEST_CODE_FWD_MESSAGES && resultCode == Activity.RESULT_OK && data != null) {
            // Peer 0 means the picker returned no target, so nothing happens.
            if (resultPeerId == 0) return

            // Ids for the current peer are added to this bar. Any other peer opens that chat with
            // the ids. The same peer with an empty list also opens a chat, with an empty forward
            // list.
            if (resultPeerId == peerId && fwdIds.size > 0) {
                writeBarView.addForwardIds(ArrayList(fwdIds))
            } else {
                ChatFragment.Builder()
                    .withForwarded(fwdIds)
                    .withPeerId(resultPeerId)
                    .go(activity)
            }
        }
    }

    /**
     * Removes every pending handler callback, including the delayed bot keyboard show and the 160
     * ms popup hides, then destroys the bot keyboard view.
     */
    fun onDestroy() {
        restoringDraft = false
        handler.removeCallbacksAndMessages(null)
        botKeyboardController.destroyView()
    }

    /**
     * Keeps only messages with a positive vkId and forwards their localId. For example, of two
     * messages with vkId 0 and 42, only the second one's localId is added; if none qualifies,
     * nothing is added.
     */
    fun setQuotedMessages(messages: Collection<Msg>) {
        val ids = messages.filter { it.vkId > 0 }.map { it.localId }
        if (ids.isNotEmpty()) {
            writeBarView.addForwardIds(ids)
        }
    }

    /**
     * Returns true for stickers, graffiti (pending or not), pending stories and pending audio
     * messages. In that case it sends the attachment alone with sendAttach(0, …) and clears the
     * bar's text and attachments. If conversion gives null, nothing is sent, but the bar is still
     * cleared and true is returned. Every other type returns false and leaves the bar alone.
     */
    private fun sendAttachmentDirectly(attach: Attachment): Boolean {
        if (attach !is StickerAttachment && attach !is PendingGraffitiAttachment &&
            attach !is PendingStoryAttachment && attach !is GraffitiAttachment &&
            attach !is PendingAudioMessageAttachment
        ) return false

        val dto = AttachConverter.toAttach(attach)
        if (dto != null) {
            callback.sendAttach(0, dto)
        }
        writeBarView.clearAttachmentsAndText()
        return true
    }

    /**
     * The same message again (by equality) is ignored. The draft is saved only when entering edit
     * mode from no edit, so switching from one edited message to another does not store the first
     * edit as a draft. Links in the body are passed through LinkFormatter, and no mentions are
     * restored.
     */
    fun setEditMessage(editMessage: MsgFromUser) {
        if (this.editMessage == editMessage) return

        if (this.editMessage == null) {
            saveDraft()
        }

        clearInput()
        this.editMessage = editMessage

        val body = editMessage.text
        val text = LinkFormatter.replaceLinks(body)
        val fwdMessageIds = editMessage.forwards.map { it.localId }
        val attaches = editMessage.attaches.mapNotNull { AttachmentMapper.toAttachment(it) }
        fillEditFields(text, "", fwdMessageIds, attaches)
    }

    /**
     * Precondition: editMessage is already set, because the last step dereferences it with !!;
     * both setEditMessage and restoreState assign it first.
     */
    private fun fillEditFields(
        text: CharSequence,
        mentions: String,
        fwdMessageIds: List<Int>,
        attaches: List<Attachment>
    ) {
        // Switches to EDITING before filling, so the write bar is already in its edit layout and
        // carries the maximum-length filter.
        setState(State.EDITING)

        writeBarView.setText(text.toString())
        editInput.requestFocus()
        // Puts the cursor at the end of the restored text.
        editInput.setSelection(editInput.text.length)
        MentionsUtils.restore(editInput, mentions)

        if (fwdMessageIds.isNotEmpty()) {
            writeBarView.addForwardIds(fwdMessageIds)
        }

        for (attach in attaches) {
            writeBarView.addAttachment(attach)
        }

        KeyboardUtils.show(editInput)
        callback.onMessageSelected(editMessage!!)
    }

    /**
     * Does nothing in NORMAL. In any other state it drops the edited message, replaces the bar
     * content with the draft, sets NORMAL and asks the callback to refresh.
     */
    fun exitEditMode() {
        if (state == State.NORMAL) return
        editMessage = null

        clearInput()
        restoreDraft()
        setState(State.NORMAL)
        callback.refresh()
    }

    /**
     * The copy keeps later changes to the caller's set out of this controller. setState(state)
     * re-applies the current mode so the forward action picks up the new ids.
     */
    fun setForwardIds(ids: Set<Int>) {
        fordwardIds = ArraySet(ids)
        setState(state)
    }

    fun setForwardId(id: Int) {
        fordwardIds = setOf(id)
        setState(state)
    }

    /**
     * Records the dialog, derives the mode and refreshes the bot keyboard popup. The popup is
     * shown on the first dialog, and afterwards only when the keyboard or its open flag changed.
     */
    fun setDialog(dialog: Dialog) {
        val oldDialog = this.dialog
        this.dialog = dialog

        val permission = dialog.writePermission
        val settings = dialog.chatSettings

        // Channel settings win over permission. ENABLED gives NORMAL or EDITING depending on
        // editMessage. Sender-left and sender-kicked map to LEFT and KICKED, and every other
        // permission to DISABLED. For example, a channel with ENABLED permission becomes CHANNEL.
        val state = when {
            settings != null && settings.isChannel -> State.CHANNEL
            permission == WritePermission.ENABLED -> if (editMessage == null) State.NORMAL else State.EDITING
            permission == WritePermission.DISABLED_SENDER_LEFT -> State.LEFT
            permission == WritePermission.DISABLED_SENDER_KICKED -> State.KICKED
            else -> State.DISABLED
        }
        setState(state)
        botKeyboardController.setDialog(dialog)
        botKeyboardPopup?.onLayoutChanged()

        // First show
        if (oldDialog == null) {
            // First dialog: the popup opens if the keyboard is allowed and the controller reports
            // it visible.
            if (isBotKeyboardAllowed() && botKeyboardController.isVisible()) {
                showBotKeyboardPopup()
            }
        } else {
            val oldKeyboard = oldDialog.botKeyboard
            val newKeyboard = dialog.botKeyboard
            val oldOpen = oldDialog.isBotKeyboardOpen
            val newOpen = dialog.isBotKeyboardOpen
            // For example, the same keyboard with open changing from false to true shows the
            // popup; the same keyboard open in both dialogs does not.
            val needToUpdate = oldKeyboard != newKeyboard || oldOpen != newOpen
            if (isBotKeyboardAllowed() && needToUpdate && newOpen) {
                // With the soft keyboard up, the show is posted 350 ms of uptime later under
                // DELAYED_TOKEN; otherwise it happens immediately.
                if (KeyboardController.isKeyboardVisible()) {
                    val time = SystemClock.uptimeMillis() + 350
                    handler.postAtTime(Runnable { showBotKeyboardPopup() }, DELAYED_TOKEN, time)
                } else {
                    showBotKeyboardPopup()
                }
            }
        }
    }

    /**
     * Besides checking, it dismisses the first shown popup, emoji before bot keyboard, and returns
     * true. With both open, one call closes only the emoji popup.
     */
    fun isAnyPopupShown(): Boolean {
        if (hidePopupIfShown(emojiPopup)) return true
        if (hidePopupIfShown(botKeyboardPopup)) return true
        return false
    }

    /**
     * Only in NORMAL: closes the bot keyboard, opens the emoji popup and asks the panel to show
     * the given pack.
     */
    fun showStickersPack(type: Int) {
        if (state != State.NORMAL) return
        botKeyboardPopup?.dismiss()
        getOrCreateEmojiPopup().show()
        stickersView.showPack(type)
    }

    /**
     * The effect lasts only until the next setState or text change, which sets the flag again from
     * isBotKeyboardAllowed.
     */
    fun disableBotKeyboard() {
        botKeyboardPopup?.dismiss()
        writeBarView.setBotKeyboardAllowed(false)
    }

    /**
     * Neither saves nor deletes the draft; callers that need it saved call saveDraft first, as
     * setPeerId and setEditMessage do.
     */
    fun clearInput() {
        writeBarView.setText("")
        writeBarView.clearAttachments()
    }

    /**
     * Recomputes every write-bar capability from the new state. The state is assigned first, so
     * isBotKeyboardAllowed sees the new value.
     */
    private fun setState(state: State) {

        this.state = state

        val sendAllowed = state == State.NORMAL || state == State.LEFT

        // With no dialog, isNotGroup is true and isChat is false.
        val isNotGroup = dialog?.peerType != PeerType.GROUP
        // A null dialog or a null field falls back to selectionChecker; the request flag also
        // falls back to canSendMoney.
        val canSendMoney = dialog?.canSendMoney
            ?: imBridge.selectionChecker.canSendMoney(peerId)
        val canRequestMoney = (dialog?.canReceiveMoney)
            ?: imBridge.selectionChecker.canSendMoney(peerId)
        val fwdEnabled = fordwardIds.isNotEmpty()
        val btnKeyboard = isBotKeyboardAllowed()
        val isChat = dialog?.peerType == PeerType.CHAT

        // Обновляем доступные действия панели ввода
        writeBarView.setStickersSuggestEnabled(sendAllowed)
        writeBarView.setForwardIds(fordwardIds.toList(), sendAllowed && fwdEnabled)
        writeBarView.setMoneySendAllowed(sendAllowed && canSendMoney)
        writeBarView.setMoneyRequestAllowed(sendAllowed && canRequestMoney)
        writeBarView.setGraffitiAllowed(sendAllowed)
        writeBarView.setAudioMsgRecordingAllowed(sendAllowed)
        writeBarView.setStoriesAllowed(sendAllowed && isNotGroup)
        writeBarView.setBotKeyboardAllowed(sendAllowed && btnKeyboard)
        writeBarView.setPollAllowed(sendAllowed && isChat)
        stickersView.setStickersEnabled(sendAllowed)

        when (this.state) {
            // Blocked states drop the attachments, show the banner with getWriteBarDisabledText
            // and hide the soft keyboard.
            State.DISABLED, State.KICKED, State.CHANNEL -> {
                writeBarView.clearAttachments()
                writeBarView.visibility = View.GONE
                writeBarDisabled.visibility = View.VISIBLE

                if (this.state == State.CHANNEL) {
                    // The left flag is read at setState time. A click then shows the empty state
                    // for a channel that was left, or reloads the dialog otherwise. Other blocked
                    // banners get no click listener.
                    val left = dialog?.chatSettings?.isLeft ?: false
                    writeBarDisabled.setContent(getWriteBarDisabledText(), left)
                    writeBarDisabled.setClickListener {
                        if (left) {
                            callback.showEmptyState()
                        } else {
                            callback.reloadDialog()
                        }
                    }
                } else {
                    writeBarDisabled.setContent(getWriteBarDisabledText(), false)
                    writeBarDisabled.setOnClickListener(null)
                }

                KeyboardUtils.hide(activity)
            }
            State.EDITING -> {
                writeBarView.visibility = View.VISIBLE
                writeBarDisabled.visibility = View.GONE
                // While editing, input is capped at the engine's maxMessageLength; the other
                // visible states set an empty filter array, which removes any cap.
                editInput.filters = arrayOf<InputFilter>(
                    InputFilter.LengthFilter(
                        imEngine.config.maxMessageLength
                    )
                )
                writeBarView.showEditState()
            }
            else -> {
                writeBarView.visibility = View.VISIBLE
                writeBarDisabled.visibility = View.GONE
                editInput.filters = arrayOfNulls<InputFilter>(0)
                writeBarView.showDefaultState()
            }
        }
    }

    /**
     * Cancels a pending delayed show first, so a direct show is not followed by a second delayed
     * one.
     */
    private fun showBotKeyboardPopup() {
        handler.removeCallbacksAndMessages(DELAYED_TOKEN)
        getOrCreateBotKeyboardPopup().show()
    }

    /**
     * The first call sets the text-button listener, pushes the current dialog into the controller,
     * builds the view against the write bar and wraps it in a popup. Later calls return the cached
     * popup.
     */
    private fun getOrCreateBotKeyboardPopup(): KeyboardPopup {
        var value = botKeyboardPopup
        if (value != null) return value

        botKeyboardController.setTextButtonListener(object : BotKeyboardComponent.TextButtonListener {

            override fun onTextButton(s: String, s2: String) {
                // A button whose first string is empty raises no alert.
                if (s.isEmpty()) return
                callback.showAlert(s, s2)
            }

        })
        dialog?.let { botKeyboardController.setDialog(it) }

        val view = botKeyboardController.createView(activity, writeBarView, Bundle.EMPTY)

        value = KeyboardPopup(activity, rootView, view, false, object : KeyboardPopup.HeightProvider {

            override fun getHeight(): Int {
                // Read at each layout through getDialog(), so the height follows the current
                // dialog's keyboard; without a keyboard it is 0.
                val keyboard = getDialog()?.botKeyboard ?: return 0
                return BotKeyboardSizer.calculateHeight(activity, keyboard)
            }

        })
        value.setStateListener(stickersPopupListener)
        botKeyboardPopup = value
        return value
    }

    /**
     * Hosts the sticker panel, anchored to the write bar's emoji anchor with offset 0.
     */
    private fun getOrCreateEmojiPopup(): KeyboardPopup {
        var value = emojiPopup
        if (value != null) return value

        value = KeyboardPopup(activity, rootView, stickersView)
        value.setAnchor(writeBarView.emojiAnchor, 0)
        value.setStateListener(stickersPopupListener)
        emojiPopup = value

        return value
    }

    /**
     * Stores the attachments, the raw text and the serialized mention spans for the current draft
     * peer.
     */
    private fun saveDraft() {
        val attaches = writeBarView.attachments
        val text = writeBarView.text
        draftManager.saveDraft(attaches, text, (MentionsUtils.serialize(editInput)))
    }

    /**
     * The current attachments and text are passed to loadDraft; a null result leaves the bar
     * unchanged. The restoringDraft flag is raised for the whole restore.
     */
    private fun restoreDraft() {
        restoringDraft = true

        val attaches = writeBarView.attachments
        val text = writeBarView.text
        val draft = draftManager.loadDraft(attaches, text)
        if (draft != null) {
            for (attach in draft.attaches) {
                writeBarView.addAttachment(attach)
            }
            writeBarView.setText(draft.text)
            editInput.setSelection(editInput.text.length)
            MentionsUtils.restore(editInput, draft.mentions)
        }

        restoringDraft = false
    }

    /**
     * Picks the banner text. CHANNEL gives, in priority order, the follow label when left,
     * notifications-on when muted (checked against ServerTimeDiff.getLocalTime()), otherwise
     * notifications-off, upper-cased. Other states map the write permission to a reason string,
     * and a null dialog or an unlisted permission gives the unknown text.
     */
    private fun getWriteBarDisabledText(): String {
        val context = activity.applicationContext

        val muted = dialog?.isMuted(ServerTimeDiff.getLocalTime()) ?: false
        if (state == State.CHANNEL) {
            val left = dialog?.chatSettings?.isLeft ?: false
            val res = when {
                left -> R.string.vkim_msg_write_channel_follow
                muted -> R.string.vkim_dialogs_list_option_notifications_on
                else -> R.string.vkim_dialogs_list_option_notifications_off
            }
            return context.getString(res).toUpperCase()
        }

        val permission = dialog?.writePermission
        val res = when (permission) {
            WritePermission.DISABLED_SENDER_KICKED -> R.string.vkim_msg_write_disabled_sender_kicked
            WritePermission.DISABLED_SENDER_LEFT -> R.string.vkim_msg_write_disabled_sender_left
            WritePermission.DISABLED_SENDER_FORBIDDEN -> R.string.vkim_msg_write_disabled_sender_forbidden
            WritePermission.DISABLED_RECEIVER_PRIVACY_SETTINGS -> R.string.vkim_msg_write_disabled_receiver_privacy_settings
            WritePermission.DISABLED_RECEIVER_PERMISSION_REQUIRED -> R.string.vkim_msg_write_disabled_receiver_permission_required
            WritePermission.DISABLED_RECEIVER_ACCESS_DENIED -> R.string.vkim_msg_write_disabled_receiver_access_denied
            WritePermission.DISABLED_RECEIVER_MSG_NOT_ENABLED -> R.string.vkim_msg_write_disabled_receiver_msg_not_enabled
            WritePermission.DISABLED_RECEIVER_DELETED -> R.string.vkim_msg_write_disabled_receiver_deleted
            else -> R.string.vkim_msg_write_disabled_unknown
        }
        return context.getString(res)
    }

    /**
     * Shows the callback's progress only while a pending audio message attachment exists for this
     * peer.
     */
    private fun updateRecordingAvailability() {
        val hasAttach = AudioMessageUtils.getInstance().getPendingAttachment(peerId) != null
        callback.setProgressVisible(hasAttach)
    }

    /**
     * Returns true only when it actually dismissed the popup; a null popup or one that is not
     * showing gives false.
     */
    private fun hidePopupIfShown(popup: KeyboardPopup?): Boolean {
        if (popup == null || !popup.isShowing) return false
        popup.dismiss()
        return true
    }

    /**
     * All three must hold: NORMAL state, empty input and a dialog with bot buttons. For example,
     * typing a single character makes it false, and EditTextWatcher then hides the popup.
     */
    private fun isBotKeyboardAllowed(): Boolean {
        return state == State.NORMAL && editInput.text.length == 0 && BotKeyboardComponent.hasButtons(
            dialog
        )
    }

    private fun sendMessage() {
        val attachments = writeBarView.attachments

        // The first attachment that can be sent on its own ends the send. The typed text and the
        // other attachments are cleared with it, not sent.
        for (attachment in attachments) {
            if (sendAttachmentDirectly(attachment)) return
        }

        // Mentions are turned into markup and the result is trimmed; for example, "  hi  " becomes
        // "hi".
        val body = MentionsUtils.toMarkup(editInput)
        val text: String = body.trim()
        // Forward attachments are excluded, and attachments that convert to null are dropped.
        val attachList = attachments.asSequence()
            .filter { it !is FwdMessagesAttachment }
            .map { AttachConverter.toAttach(it) }
            .filterNotNull()
            .toList()

        // The ids of all forward attachments are merged into one set, so duplicates collapse.
        val fwdIds = attachments.filterIsInstance<FwdMessagesAttachment>()
            .flatMap { it.messageIds }
            .toIntArraySet()
        // Each market attachment is also passed to callback.removeAttach, but it stays in
        // attachList.
        val marketAttachments = attachments
            .filter { it is MarketAttachment }
        for (marketAttachment in marketAttachments) {
            AttachConverter.toAttach(marketAttachment)?.let { callback.removeAttach(it) }
        }

        if (state == State.EDITING) {
            // An edit emptied of text, attachments and forwards deletes the message and leaves
            // edit mode once the callback completes.
            if (text.isEmpty() && attachList.isEmpty() && fwdIds.isEmpty()) {
                callback.deleteMessage(editMessage!!) { exitEditMode() }
                return
            }
            val m = editMessage!!
            // Sending is skipped only when the text is unchanged and both the old and the new
            // message have no attachments and no forwards. The same text with the same non-empty
            // attachments is still sent.
            val sameText = m.text == text
            val noAttaches = attachList.isEmpty() && m.attaches.isEmpty()
            val noForwardMessages = fwdIds.isEmpty() && m.forwards.isEmpty()
            if (sameText && noAttaches && noForwardMessages) {
                exitEditMode()
                return
            }
        }

        // The bar is cleared before sending. The result is ignored through an empty consumer and a
        // no-op action, and exitEditMode is a no-op in NORMAL.
        clearInput()
        callback.sendMessage(
            (editMessage?.localId ?: 0),
            text, attachList, fwdIds,
            RxUtils.emptyConsumer(), Action {}
        )

        exitEditMode()
    }

    /**
     * Toggles the popup, whereas showBotKeyboardPopup always shows it.
     */
    private fun showBotKeyboardPanel() {
        getOrCreateBotKeyboardPopup().toggle()
    }

    /**
     * Scrolls to the bottom only for non-empty text that was not written by a draft restore, and
     * only in NORMAL.
     */
    private fun onTextTyping(s: CharSequence) {
        if (s.isEmpty() || restoringDraft) return
        if (state == State.NORMAL) {
            callback.scrollToBottom()
        }
    }


    /**
     * Shared state listener of both popups: it tints the two toggle icons and shows or hides the
     * bot keyboard controller with its popup. onShown ignores its show argument.
     */
    private inner class StickersPopupListener : KeyboardPopup.StateListener {

        override fun onShown(show: Boolean, popup: KeyboardPopup?) {
            if (popup == emojiPopup) {
                writeBarView.setEmojiIcon(
                    R.id.writebar_emoji,
                    R.drawable.ic_smile_outline_28,
                    accentColor
                )
                writeBarView.setEmojiIcon(
                    R.id.writebar_bot_keyboard,
                    R.drawable.ic_keyboard_bots_outline_28,
                    grayColor
                )
            } else if (popup == botKeyboardPopup) {
                // The controller is shown while its popup is shown and hidden again in onHidden.
                botKeyboardController.show()
                writeBarView.setEmojiIcon(
                    R.id.writebar_emoji,
                    R.drawable.ic_smile_outline_28,
                    grayColor
                )
                writeBarView.setEmojiIcon(
                    R.id.writebar_bot_keyboard,
                    R.drawable.ic_keyboard_bots_outline_28,
                    accentColor
                )
            }
        }

        override fun onHidden(popup: KeyboardPopup?) {
            if (popup == emojiPopup) {
                writeBarView.setEmojiIcon(
                    R.id.writebar_emoji,
                    R.drawable.ic_smile_outline_28,
                    grayColor
                )
            }
            if (popup == botKeyboardPopup) {
                botKeyboardController.hide()
                writeBarView.setEmojiIcon(
                    R.id.writebar_bot_keyboard,
                    R.drawable.ic_keyboard_bots_outline_28,
                    grayColor
                )
            }
            // Called on every hide, even for a popup that matches neither field.
            writeBarView.onPopupDismissed()
        }
    }

    private inner class WriteBarListener : WriteBar.Listener() {
        /**
         * Returning true means the attachment was sent on its own. During a draft restore it
         * returns false, so restored attachments stay in the bar.
         */
        override fun onAttachmentAdded(attachment: Attachment): Boolean {
            if (!isRestoringDraft()) {
                if (sendAttachmentDirectly(attachment)) return true
            }
            return false
        }

        override fun onRecordingStateChanged() {
            updateRecordingAvailability()
        }

        override fun onSendClick(editable: Editable) {
            sendMessage()
        }

        /**
         * Returns true so the IME action counts as handled.
         */
        override fun onImeSend(editable: Editable): Boolean {
            sendMessage()
            return true
        }

        override fun onEmojiClick() {
            // The other popup is hidden 160 ms later, while this one toggles now. These posts
            // carry no token, so only onDestroy cancels them.
            handler.postDelayed(Runnable { hidePopupIfShown(botKeyboardPopup) }, 160L)
            getOrCreateEmojiPopup().toggle()
        }

        override fun onBotKeyboardClick() {
            handler.postDelayed(Runnable { hidePopupIfShown(emojiPopup) }, 160L)
            showBotKeyboardPanel()
        }
    }

    private inner class EditTextWatcher : TextWatcherAdapter() {
        /**
         * After each edit it re-evaluates whether the bot keyboard is allowed, hides the popup
         * when it is not, then applies onTextTyping.
         */
        override fun afterTextChanged(editable: Editable) {
            writeBarView.setBotKeyboardAllowed(isBotKeyboardAllowed())
            if (!isBotKeyboardAllowed()) {
                hidePopupIfShown(botKeyboardPopup)
            }
            onTextTyping(editable)
        }
    }

    private inner class StickersCallbacks : AnimationConstants.Listener() {
        override fun onEmojiClick(sticker: String) {
            // Inserts the emoji at selectionEnd and puts the cursor after it when that position is
            // within the text. For example, a 2-char emoji inserted at position 3 moves the cursor
            // to 5.
            val pos = editInput.selectionEnd
            editInput.text.insert(pos, sticker)
            val posEnd = pos + sticker.length
            if (editInput.length() >= posEnd) {
                editInput.setSelection(posEnd, posEnd)
            }
            stickersView.onEmojiInserted()
        }

        override fun onBackspaceClick() {
            // Backspace is simulated with a single KEYCODE_DEL down event on the input.
            editInput.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
        }

        override fun onStickerClick(stickerId: Int, stickerItem: StickerItem?, referrer: String) {
            // A null sticker item is ignored. Otherwise the sticker is sent at once with
            // sendAttach(0, …) and added to the recent stickers.
            stickerItem ?: return
            val attach = AttachConverter.toStickerAttach(stickerId, stickerItem, referrer)
            getCallback().sendAttach(0, attach)
            StickerCache.getInstance().storages.getRecent().addSticker(stickerItem)
        }

        override fun getForwardIds(): List<Int> {
            // Returns a copy, so callers cannot change fordwardIds.
            return fordwardIds.toMutableList()
        }
    }
}
