/*
 * Wires a pinned-message component and a conversation-bar component into one PinnedMsgLayout and
 * turns their events into show, hide and flash animations. The constructor registers listeners on
 * both components. attach builds the layout over a host view and applies each component's current
 * state. showPinnedViews and hidePinnedViews start and stop the components, and detach releases
 * the layout. Every layout call is null-safe, so events before attach or after detach change
 * nothing on screen.
 */
package com.vk.im.ui.components.viewcontrollers.pinnedmsg

import android.content.Context
import android.os.Bundle
import android.support.annotation.UiThread
import android.view.View
import com.vk.im.engine.ImEngine
import com.vk.im.engine.models.dialogs.ConversationBar
import com.vk.im.engine.models.messages.PinnedMsg
import com.vk.im.ui.bridge.ImBridge
import com.vk.im.ui.components.dialog_bar.DialogBarComponent
import com.vk.im.ui.components.dialog_bar.DialogBarListener
import com.vk.im.ui.components.dialog_pinned_msg.DialogPinnedMsgComponent
import com.vk.im.ui.components.dialog_pinned_msg.PinnedMsgListener

/**
 * Контроллер панели закрепленного сообщения и плашки
 */
@UiThread
class PinnedMsgController(private val context: Context, engine: ImEngine, private val imUiContext: ImBridge) {
    /**
     * Контекст приложения, передается компонентам
     */
    private val appContext = context.applicationContext

    /**
     * Компонент с закрепленным сообщением
     */
    private val pinnedMsgView = DialogPinnedMsgComponent(appContext, engine)

    /**
     * Компонент с плашкой
     */
    private val dialogBarView = DialogBarComponent(appContext, engine)

    /**
     * Колбек, передается также в лайоут
     */
    var pinnedListener: PinnedMsgCallback? = null
        set(value) {
            // Forwarding to the current layout keeps it in sync when the callback is replaced
            // after attach.
            field = value
            pinnedLayout?.callback = value
        }

    /**
     * Лайоут
     */
    private var pinnedLayout: PinnedMsgLayout? = null

    init {
        pinnedMsgView.setListener(PinnedMsgViewCallbacks())
        dialogBarView.listener = DialogBarCallbacks()
    }

    /**
     * Привязывает контроллер к вышележащему виду
     */
    fun attach(view: View, savedInstanceState: Bundle?) {
        pinnedLayout = PinnedMsgLayout(pinnedMsgView, dialogBarView, view, savedInstanceState)
                .apply {
                    callback = pinnedListener
                }

        // While a component is still loading, its panel is hidden without animation. Otherwise the
        // state it already knows is applied at once: for example, a loaded non-null pinned message
        // is shown.
        if (pinnedMsgView.isLoading) {
            hidePinned()
        } else {
            updatePinned(pinnedMsgView.pinnedMsg, pinnedMsgView.isPinnedLoaded)
        }

        if (dialogBarView.isLoading) {
            hideBar()
        } else {
            updateBar(dialogBarView.conversationBar)
        }
    }

    /**
     * Запускает компоненты закрепленного сообщения и плашки
     */
    fun showPinnedViews() {
        pinnedLayout?.show()
    }

    /**
     * Останавливает компоненты закрепленного сообщения и плашки
     */
    fun hidePinnedViews() {
        pinnedLayout?.hide()
    }

    /**
     * Отвязывает контроллер
     */
    fun detach() {
        pinnedLayout?.release()
        // With the reference cleared, every later animation request does nothing until the next
        // attach.
        pinnedLayout = null
    }

    /**
     * Делает начальную загрузку или обновление
     */
    fun refresh() {
        // Both components reload, and their results arrive through the inner callback classes
        // below.
        pinnedMsgView.refresh()
        dialogBarView.reloadDialog()
    }

    /**
     * Указывает новый диалог для загрузки данных
     */
    fun setUnreadCount(id: Int) {
        // Both components get the same id, so the pinned message and the bar always refer to one
        // dialog.
        pinnedMsgView.setPinnedMsgId(id)
        dialogBarView.setDialogId(id)
    }

    /**
     * Обновление плашки
     */
    private fun updateBar(bar: ConversationBar?) {
        if (bar == null) {
            hideBar()
        } else {
            showBar()
        }
    }

    /**
     * Обновление закрепленного сообщения
     */
    private fun updatePinned(msg: PinnedMsg?, loaded: Boolean) {
        // A null or unloaded message leaves the panel as it is; hiding is done by the change and
        // load-start callbacks.
        if (msg != null && loaded) {
            showPinned()
        }
    }

    /**
     * Показыват панель с закрепленным сообщением
     */
    private fun showPinned() {
        pinnedLayout?.animatePinnedIn(false)
    }

    /**
     * Прячет панель с закрепленным сообщением
     */
    private fun hidePinned() {
        pinnedLayout?.animatePinnedOut(false)
    }

    /**
     * Показывает плашку
     */
    private fun showBar() {
        pinnedLayout?.animateBarIn(false)
    }

    /**
     * Прячет плашку
     */
    private fun hideBar() {
        pinnedLayout?.animateBarOut(false)
    }

    /**
     * Класс обработки колбеков от закрепленного сообщения [DialogPinnedMsgComponent]
     */
    private inner class PinnedMsgViewCallbacks : PinnedMsgListener {
        override fun onPinnedMsgLoaded(msg: PinnedMsg?, forced: Boolean) {
            // The forced flag is passed as the loaded argument, so the panel is shown only on
            // forced loads of a non-null message.
            updatePinned(msg, forced)
        }

        override fun onPinnedMsgChanged(prevLoaded: Boolean, prev: PinnedMsg?, loaded: Boolean, new: PinnedMsg?, forced: Boolean) {
            // The branches are checked in order. A null new message animates out. A message
            // appearing on a forced change animates in. An unforced loaded change flashes the
            // panel if the previous message was loaded, and otherwise hides it. Anything else
            // shows the panel without animation.
            if (new == null) {
                //скрыть, очевидно
                pinnedLayout?.animatePinnedOut(true)
            } else if (prev == null && forced) {
                //закрепленное сообщение только появилось
                pinnedLayout?.animatePinnedIn(true)
            } else if (loaded && !forced) {
                if (prevLoaded) {
                    pinnedLayout?.flashPinned(true)
                } else {
                    pinnedLayout?.animatePinnedOut(false)
                }
            } else {
                pinnedLayout?.animatePinnedIn(false)
            }
        }

        override fun onProgressChanged(visible: Boolean) {
            // While progress is visible the panel is shown at once; when progress ends, it is
            // shown again after the 2000 ms delay used in flashPinned.
            if (visible) {
                pinnedLayout?.animatePinnedIn(false)
            } else {
                pinnedLayout?.flashPinned(true)
            }
        }

        override fun onPinnedMsgClicked(msgId: Int, msg: PinnedMsg) {
            // A click is reported to the outer callback with the message id.
            pinnedListener?.onPinnedMsgChanged(msgId, msg)
        }

        override fun onLoadStarted() {
            hidePinned()
        }
    }

    /**
     * Класс обработки колбеков от плашки [DialogBarComponent]
     */
    private inner class DialogBarCallbacks : DialogBarListener {
        override fun onBarUpdated(bar: ConversationBar?) {
            // This path animates the change, while onBarChanged goes through the unanimated
            // updateBar.
            onBarVisibilityChanged(bar)
        }

        override fun onTitleChanged(title: String) {
            // Uses the constructor context rather than appContext to open the title as a URL.
            imUiContext.attachActions.openUrl(context, title)
        }

        override fun onBarChanged(bar: ConversationBar?) {
            updateBar(bar)
        }

        override fun onHideRequested() {
            hideBar()
        }
    }

    /**
     * Показыват или прячет плашку с анимацией
     */
    private fun onBarVisibilityChanged(bar: ConversationBar?) {
        // A null bar animates out; any non-null bar animates in.
        if (bar == null) {
            pinnedLayout?.animateBarOut(true)
        } else {
            pinnedLayout?.animateBarIn(true)
        }
    }
}
