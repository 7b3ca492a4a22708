/*
 * Keeps a bot keyboard view in step with one dialog. It subscribes to engine events for the
 * current dialogId, and loadDialog switches to another id by dropping that subscription and
 * reading the dialog from the cache. Both paths, like setDialog, go through updateKeyboard, which
 * pushes the dialog's keyboard, or an empty one, to the view when the view exists. Taps on TEXT
 * buttons go out through the TextButtonListener, and the visible flag is only stored and read
 * here.
 */
package com.vk.im.ui.components.bot_keyboard

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.util.RxUtils
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.GetDialogCmd
import com.vk.im.engine.event.OnDialogUpdateEvent
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.conversations.BotButton
import com.vk.im.engine.models.conversations.ButtonType
import com.vk.im.engine.models.conversations.EmptyBotKeyboard
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.components.LifecycleComponent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Компонент клавиатуры бота для диалога.
 */
class BotKeyboardComponent(
    private val engine: ImEngine,
    private val context: Context,
    private var dialogId: Int) : LifecycleComponent() {

    private var textButtonListener: TextButtonListener? = null

    private var keyboardView: BotKeyboardView? = null
    private var dialog: Dialog? = null
    private var visible = false
    /**
     * Holds the event subscription and any cache load; loadDialog and onDestroyView dispose it.
     */
    private var disposables2 = CompositeDisposable()

    init {
        // обновляем клавиатуру при изменениях диалога
        disposables2.add(observeDialogUpdates())
    }

    private fun observeDialogUpdates(): Disposable {
        return engine
            .observeEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .filter { it is OnDialogUpdateEvent && it.dialogs.isKnown(dialogId) }
            .subscribe({
                (it as? OnDialogUpdateEvent)?.dialogs?.getValue(dialogId)?.let {
                    updateKeyboard(it)
                }
            }, RxUtils.defaultErrorLogger())
    }

    fun setTextButtonListener(listener: TextButtonListener) {
        textButtonListener = listener
    }

    fun loadDialog(dialogId: Int) {
        this.dialogId = dialogId
        disposables2.dispose()
        // A disposed CompositeDisposable also disposes anything added to it later, so a fresh one
        // is needed before subscribing again.
        disposables2 = CompositeDisposable()
        disposables2.add(observeDialogUpdates())
        val d = engine
            .executeRx(this, GetDialogCmd(dialogId, Source.CACHE))
            .subscribe({ result ->
                @Suppress("UNCHECKED_CAST")
                updateKeyboard(
                    dialog = (result as EntityIntMap<Dialog?>).getValue(dialogId) ?: return@subscribe)
            }, RxUtils.defaultErrorLogger())
        disposables2.add(d)
    }

    fun setDialog(dialog: Dialog) {
        updateKeyboard(dialog)
        // The dialog is assigned after updateKeyboard, whose check compares against the previously
        // stored dialog. The other order would make that check see the same dialog and skip the
        // update.
        this.dialog = dialog
    }

    private fun updateKeyboard(dialog: Dialog?) {
        if (this.dialog != dialog) {
            if (hasButtons(dialog)) {
                // Visibility follows the dialog's own open flag only when there are buttons;
                // otherwise the keyboard is closed and emptied.
                visible = dialog!!.isBotKeyboardOpen
                keyboardView?.setKeyboard(dialog.botKeyboard!!)
            } else {
                visible = false
                keyboardView?.setKeyboard(EmptyBotKeyboard.get())
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        val result = BotKeyboardView(context)
        result.setClickCallback(object : BotButtonClickListener {
            override fun onButtonClick(button: BotButton) {
                dispatchButtonClick(button)
            }
        })
        // Expects a dialog with a keyboard to have been set before the view is created, since a
        // null keyboard makes this line throw.
        result.setKeyboard(dialog?.botKeyboard!!)

        result.createView(context)
        keyboardView = result
        return result.getView()!!
    }

    override fun onDestroyView() {
        keyboardView = null
        // After this no dialog updates arrive until loadDialog sets up a new subscription.
        disposables2.dispose()
    }

    fun show() {
        visible = true
    }

    fun hide() {
        visible = false
    }

    fun isVisible(): Boolean = visible


    private fun dispatchButtonClick(button: BotButton) {
        when (button.type) {
            // Only TEXT buttons are handled, passing the label and payload; other button types are
            // ignored.
            ButtonType.TEXT -> textButtonListener?.onTextButton(button.text, button.payload)
            else -> {}
        }
    }

    interface TextButtonListener {
        fun onTextButton(label: String, value: String)
    }

    companion object {
        // считаем ли мы, что клава есть или нет, решает диалог
        @JvmStatic
        fun hasButtons(dialog: Dialog?): Boolean = dialog?.botKeyboard != null && dialog.botKeyboard?.buttons?.isNotEmpty() ?: false
    }
}
