package com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.popup

import android.annotation.SuppressLint
import android.graphics.Rect
import android.support.annotation.UiThread
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import com.vk.core.extensions.screenRect
import com.vk.core.util.Screen
import com.vk.im.ui.ResourceIds
import com.vk.im.ui.analytics.DialogActionTracker
import com.vk.im.ui.components.common.DialogAction
import com.vk.im.ui.components.common.DialogActionsView
import com.vk.im.ui.views.dialog_actions.DialogActionClickListener
import com.vk.im.ui.views.dialog_actions.DialogActionsListView

@UiThread
class DialogActionsPopup(private val anchor: View) : DialogActionsView {

    private var popup: ActionsPopupWindow? = null

    // Колбеки
    private var onBeforeShow: (() -> Unit)? = null
    private var onBeforeHide: (() -> Unit)? = null

    override fun isActionsVisible(): Boolean = popup != null

    @SuppressLint("InflateParams")
    override fun showActions(actions: List<DialogAction>, onAction: (action: DialogAction) -> Unit) {
        if (isActionsVisible()) return // Чтобы не показывать несколько раз

        onBeforeShow?.invoke()

        val context = anchor.context
        val rootView = anchor.rootView

        val contentView = LayoutInflater.from(context).inflate(ResourceIds.LayoutIds.vkim_dialog_actions_vc_by_popup, null, false)
        contentView.findViewById<DialogActionsListView>(ResourceIds.ViewIds.dialog_actions_list_content).run {
            setDialogActions(actions)
            setOnActionClickListener(object : DialogActionClickListener {
                override fun onActionClick(action: DialogAction) = onAction(action)
            })
        }

        // Вычисляем финальную позицию
        // Выравнивание справа, максимальная ширина - ширина окна
        val maxWidth = rootView.measuredWidth
        val maxHeight = rootView.measuredHeight - Screen.dp(64)
        // AT_MOST caps the content at the root width and at the root height minus Screen.dp(64).
        // The window then takes exactly the measured size.
        contentView.measure(
                View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST)
        )
        contentView.layout(0, 0, contentView.measuredWidth, contentView.measuredHeight)

        val anchorRect = anchor.screenRect
        // The popup's right edge lines up with the anchor's right edge plus Screen.dp(8). With
        // anchor right 1000 and content width 400, left is 600 plus Screen.dp(8).
        val finalLeft = anchorRect.right - contentView.measuredWidth + Screen.dp(8)
        // The top sits Screen.dp(8) above the anchor's top, so the popup overlaps the anchor.
        val finalTop = anchorRect.top - Screen.dp(8)
        val finalRect = Rect(finalLeft, finalTop, finalLeft + contentView.measuredWidth, finalTop + contentView.measuredHeight)

        // Показываем
        popup = ActionsPopupWindow(context).also { popupWindow ->
            popupWindow.contentView = contentView
            popupWindow.width = finalRect.width()
            popupWindow.height = finalRect.height()
            // Every dismissal is tracked as aborted and clears popup. Clearing popup is what lets
            // showActions run again.
            popupWindow.setOnDismissListener {
                DialogActionTracker.trackCanceled()
                popup = null
            }
            // With NO_GRAVITY, left and top are absolute screen coordinates. The anchor only
            // supplies the window token.
            popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, finalRect.left, finalRect.top)
        }
    }

    override fun setActionsVisible(visible: Boolean) {
        if (!isActionsVisible()) return // Чтобы не скрывать несколько раз

        onBeforeHide?.invoke()

        // popup is cleared by the dismiss listener, not here.
        popup?.dismiss()
    }

}
