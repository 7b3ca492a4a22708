package com.vk.im.ui.components.dialog_header

import android.content.Context
import android.content.res.Configuration
import android.os.Bundle
import android.support.annotation.UiThread
import android.view.View
import com.vk.im.engine.ImEngine
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.users.User
import com.vk.im.ui.bridge.ImBridge
import com.vk.im.ui.components.common.DialogActionsView
import com.vk.im.ui.components.dialog_header.actions.ActionsCallback
import com.vk.im.ui.components.dialog_header.actions.DialogHeaderActionsPresenter
import com.vk.im.ui.components.dialog_header.edit.DialogHeaderComponent
import com.vk.im.ui.components.dialog_header.edit.DialogHeaderListener
import com.vk.im.ui.components.dialog_header.info.DialogHeaderInfoComponent
import com.vk.im.ui.components.dialog_header.info.DialogInfoView
import com.vk.navigation.ActivityHost

/**
 * Управление секцией шапки диалога для отображения имени и актуального элемента действий для сообщений.
 * В зависимости от текущего состояния [Screen] отображается
 * - Шаблон [DialogHeaderInfoComponent] : информация об участнике диалога
 * - Шаблон [DialogHeaderActionsPresenter] : действия над выделенными сообщениями
 * - Шаблон [DialogHeaderComponent] : режим редактирования сообщения
 *
 */
@UiThread
class DialogHeaderController(
    engine: ImEngine,
    private val uiComponents: ImBridge,
    private val navigator: ActivityHost,
    dialogId: Int,
    loading: Boolean,
    private val callbacks: HeaderCallbacks
) {
    /**
     * Текущее состояние секции шапки диалога
     */
    enum class Screen {
        /**
         * Состояние стандартной шапки диалога с информацией об участнике диалога
         */
        INFO,
        /**
         * Состояние шапки диалога для множественного выделение сообщений
         */
        ACTIONS,
        /**
         * Состояние шапки диалога для редактирования сообщения
         */
        EDIT
    }

    // Контекст для получения ресурсов
    private val context: Context = engine.getEnvironment()!!.getContext()
    // Контекст для доступа к Activity
    private val hostContext: Context = navigator.getContext()!!
    // Шаблон отображения информации об участнике в шапке диалога
    private val infoBlock: DialogHeaderInfoComponent =
        DialogHeaderInfoComponent(context, engine)
    // Шаблон отображения действий для выделенного сообщения
    private val actionsBlock: DialogHeaderActionsPresenter =
        DialogHeaderActionsPresenter(context, engine)
    // Шаблон режима редактирования сообщения
    private val editBlock: DialogHeaderComponent =
        DialogHeaderComponent(context, engine)

    // Holds view to control screens
    private var headerViews: HeaderViews? = null

    // Текущее состояние секции шапки диалога
    private var screen = Screen.INFO

    /**
     * Blocks are configured before any view exists. Their views are created only in attach.
     * Listeners set here are cleared in release.
     */
    init {
        infoBlock.run {
            setListener(InfoCallbacks())
            setCallsVisible(loading)
            setDialogId(dialogId)
        }
        actionsBlock.run {
            callback = ActionsCallbacks()
            setDialogId(dialogId)
        }
        editBlock.listener = EditCallback()
    }

    fun attach(contentView: View, savedInstanceState: Bundle?) {
        // A new HeaderViews is built on every attach. applyScreen(false) shows the current screen
        // without animation, so a screen chosen while detached takes effect here.
        headerViews = HeaderViews(
            infoCallbacks = infoBlock,
            actionsCallbacks = actionsBlock,
            editCallbacks = editBlock,
            view = contentView,
            savedInstanceState = savedInstanceState
        )
        applyScreen(false)
    }

    fun onStart() {
        headerViews?.onStart()
    }

    fun onStop() {
        headerViews?.onStop()
    }

    /**
     * After this, screen changes still update screen, but nothing is drawn until the next attach
     * reapplies it.
     */
    fun onDetach() {
        headerViews?.onDetach()
        headerViews = null
    }

    /**
     * Each listener is cleared before its block is destroyed.
     */
    fun release() {
        infoBlock.setListener(null)
        infoBlock.destroy()
        actionsBlock.callback = null
        actionsBlock.destroy()
        editBlock.listener = null
        editBlock.destroy()
    }

    fun onConfigurationChanged(newConfig: Configuration) {
        infoBlock.onConfigurationChanged(newConfig)
        actionsBlock.onConfigurationChanged(newConfig)
        editBlock.onConfigurationChanged(newConfig)
    }

    /**
     * Обработчик нажатий на кнопку назад
     * @return Признак того, что нажатие обработано контроллером
     */
    fun onBackPressed(): Boolean = when (screen) {
        // An empty list leaves selection mode, fires onActionsEmpty and returns to INFO. INFO
        // returns false, so the caller handles back.
        Screen.ACTIONS -> {
            // Закрываем режим множественного выделения
            showActions(emptyList())
            true
        }
        Screen.EDIT -> {
            // Закрываем режим радактирования
            cancelEdit()
            true
        }
        else -> false
    }

    fun setCommonListener(listener: DialogActionsView?) {
        infoBlock.setCommonListener(listener)
    }

    fun setDialogId(dialogId: Int) {
        infoBlock.setDialogId(dialogId)
        actionsBlock.setDialogId(dialogId)
    }

    fun setInfoEnabled(enabled: Boolean) {
        infoBlock.setPinned(enabled)
    }

    fun setInfoOnline(online: Boolean) {
        infoBlock.setMuted(online)
    }

    fun setActionsEnabled(enabled: Boolean) {
        actionsBlock.setDeleteEnabled(enabled)
    }

    fun setActionsSelectable(selectable: Boolean) {
        actionsBlock.setForwardEnabled(selectable)
    }

    fun setActionsVisible(foundForward: Boolean) {
        actionsBlock.setReplyEnabled(foundForward)
    }

    /** Включаем режим множественного выделения сообщений
     * [msgs] Набор выбранных сообщений
     */
    fun showActions(msgs: List<Msg>) {
        // onActionsEmpty fires even when the screen is already INFO. showInfo only skips the
        // switch.
        if (msgs.isEmpty()) {
            // Выходим из режима множественного выделения
            callbacks.onActionsEmpty()
            showInfo()
        } else {
            // Включем режим множественного выделения
            actionsBlock.setMsgs(msgs)
            if (screen == Screen.ACTIONS) {
                return
            }
            screen = Screen.ACTIONS
            applyScreen(true)
        }
    }

    /**
     * Включаем режим редактирования сообщения
     */
    fun startEdit(user: MsgFromUser) {
        // Repeated calls while editing neither change state nor restart the animation.
        if (screen == Screen.EDIT) {
            return
        }
        screen = Screen.EDIT
        applyScreen(true)
    }

    /**
     * Выходим з режима редактирования
     */
    fun cancelEdit() {
        // The callback fires before the switch to INFO, and it fires even if the screen is already
        // INFO.
        callbacks.onEditCancelled()
        showInfo()
    }

    /**
     * Отображаем информацию об участнике диалога
     */
    private fun showInfo() {
        // This guard keeps repeated exits from re-running the show and hide animations.
        if (screen == Screen.INFO) {
            return
        }
        screen = Screen.INFO
        applyScreen(true)
    }

    /**
     * Отображаем шаблон, соответствующий текущему состоянию [screen]
     */
    private fun applyScreen(visible: Boolean) {
        // headerViews is null before attach and after onDetach. In that case the state is kept but
        // not drawn.
        when (screen) {
            Screen.ACTIONS -> headerViews?.setActionsVisible(visible)
            Screen.EDIT -> headerViews?.setEditVisible(visible)
            Screen.INFO -> headerViews?.setInfoVisible(visible)
        }
    }

    /**
     * Получение событий от информационного блока диалога
     */
    private inner class InfoCallbacks : DialogInfoView {
        override fun onHeaderClick() = callbacks.onEditFinished().also {}
        override fun onUserClick(user: User) = uiComponents.memberActions.openUser(hostContext, user.id).also {}

        override fun onAvatarClick(id: Int) = uiComponents.memberActions.openUser(hostContext, id).also {}
        override fun onMemberRemoved(id: Int) = uiComponents.memberActions.removeMember(hostContext, id).also {}
        /**
         * A chat's own screen is its settings (ChatNavigator.openProfile); the menu's attachments open the chat's
         * attachment history (openChatMembers). toInt keeps only the low 32 bits of the id.
         */
        override fun onGroupClick(groupId: Long) = uiComponents.dialogActions.openProfile(hostContext, groupId.toInt()).also {}
        override fun onGroupLeave(groupId: Long) = uiComponents.dialogActions.openDialogs(hostContext).also {}
        override fun onMenuClick(dialogId: Int) = uiComponents.dialogActions.openChatMembers(hostContext, dialogId).also {}
    }

    /**
     * Получение событий от блока обновления информации о выделенных сообщений
     */
    private inner class ActionsCallbacks : ActionsCallback {
        /**
         * Loading and error both leave selection mode through showActions. This also fires
         * onActionsEmpty and switches to INFO.
         */
        override fun onLoading() = showActions(emptyList()).also {}
        override fun onError() = showActions(emptyList()).also {}
        override fun onMessagesLoaded(messages: List<Msg>) = callbacks.onActionsUpdated(messages).also {}
        override fun onMessagesAdded(messages: List<Msg>) = uiComponents.dialogActions.forwardMessages(navigator, messages).also {}
    }

    /**
     * Получение событий от блока редактирования сообщения
     */
    private inner class EditCallback : DialogHeaderListener {
        /**
         * A header click in edit mode cancels editing, the same way the back button does.
         */
        override fun onHeaderClick() = cancelEdit().also {}
    }
}
