package com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.view

import android.os.Build
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.ui.analytics.DialogActionTracker
import com.vk.im.ui.components.common.DialogAction
import com.vk.im.ui.components.common.DialogActionsView as DialogActionsVc
import com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.animated.ClipVisibility
import com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.animated.DimAnimator
import com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.animated.SlideVisibility
import com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.animated.VisibilityController
import com.vk.im.ui.views.dialog_actions.DialogActionClickListener
import com.vk.im.ui.views.dialog_actions.DialogActionsListView

/**
 * View контейнер списка действий над диалогом
 *
 * @param container View контейнер, на котором будет расположен список
 */
@UiThread
open class DialogActionsView(private val container: ViewGroup) : DialogActionsVc {

    /**
     * Inflated with attachToRoot = false so init can add the root and destroy can remove it.
     */
    private val rootView = LayoutInflater.from(container.context).inflate(com.vk.im.ui.R.layout.vkim_dialog_actions_vc_by_view, container, false)!!

    private val dimView = rootView.findViewById<View>(com.vk.im.ui.R.id.dialog_actions_dim)
    private val listContainer = rootView.findViewById<ViewGroup>(com.vk.im.ui.R.id.dialog_actions_list_container)

    private val listView = rootView.findViewById<DialogActionsListView>(com.vk.im.ui.R.id.dialog_actions_list_content)

    // Контроллер анимации полупрозрачного фона-закрытия
    private val dimAnimator = DimAnimator(dimView)

    // Контроллер анимации списка действий
    private val listAnimator: VisibilityController = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // ClipVisibility on API 23 and above, SlideVisibility below; both follow the same show and
        // hide contract.
        ClipVisibility(listContainer)
    } else {
        SlideVisibility(listContainer)
    }

    // Коллбэк, вызываемый при показе списка действий
    private var actionsCallback: (() -> Unit)? = null

    // Коллбэк, вызываемый при скрытии списка действий
    private var dismissCallback: (() -> Unit)? = null

    init {
        container.addView(rootView)
        // A tap outside the list hides it with animation; the argument is the animation flag.
        dimView.setOnClickListener {
            if (isActionsVisible()) {
                setActionsVisible(true)
            }
        }
        // Returns true so the long press is consumed and no click follows it.
        dimView.setOnLongClickListener {
            if (isActionsVisible()) {
                setActionsVisible(true)
            }
            true
        }
    }

    /**
     * Скрыть список действий без анимации и удалить корневое View из контейнера.
     */
    fun destroy() {
        // Hides without animation, so dim and list are GONE before the root is removed.
        setActionsVisible(isVisible = false)
        container.removeView(rootView)
    }

    /**
     * Проверка, отображается ли список действий
     * Если находится в промежуточном состоянии, отображается
     */
    override fun isActionsVisible(): Boolean {
        // True while either part is shown or animating in; during a hide animation both report
        // false.
        return dimAnimator.isActive() || listAnimator.isShown()
    }

    /**
     * Скрыть список действий.
     *
     * @param isVisible Требуется ли анимация скрытия
     */
    override fun setActionsVisible(isVisible: Boolean) {
        // Tracking and the dismiss callback run only while the list is shown; the animators
        // also ignore a repeated hide.
        if (isActionsVisible()) {
            DialogActionTracker.trackCanceled()

            // Проверка необходимости вызова коллбэка закрытия шторки
            dismissCallback?.invoke()
        }

        dimAnimator.hide(isVisible)
        listAnimator.hide(isVisible)
    }

    /**
     * Показ выбранных действий в списке.
     *
     * @param actions Действия с диалогом
     * @param onAction Коллбэк, вызываемый при выборе действия в списке
     */
    override fun showActions(actions: List<DialogAction>, onAction: (DialogAction) -> Unit) {
        // Проверка необходимости вызова коллбэка отображения шторки
        actionsCallback?.invoke()

        // Content and listener are replaced on every call, even if the list is already shown; a
        // null onAction makes clicks do nothing.
        listView.setDialogActions(actions)
        listView.setOnActionClickListener(object : DialogActionClickListener {
            override fun onActionClick(action: DialogAction) {
                onAction?.invoke(action)
            }
        })

        dimAnimator.show(isAnimated = true)
        listAnimator.show(isAnimated = true)
    }

}
