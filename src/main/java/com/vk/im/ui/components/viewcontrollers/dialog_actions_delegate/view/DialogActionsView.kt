package com.vk.im.ui.components.viewcontrollers.dialog_actions_delegate.view

import android.view.View
import android.view.ViewGroup
import com.vk.im.ui.components.common.DialogAction
import com.vk.im.ui.views.dialog_actions.DialogActionClickListener
import com.vk.im.ui.views.dialog_actions.DialogActionsListView

/**
 * The dialog's actions as a panel inside [container] (the chat's side panel on a tablet): shown
 * with the actions to pick from, hidden once one is picked.
 */
open class DialogActionsView(private val container: ViewGroup) :
        com.vk.im.ui.components.common.DialogActionsView {

    private val listView = DialogActionsListView(container.context)

    init {
        container.addView(listView)
        container.visibility = View.GONE
    }

    override fun showActions(actions: List<DialogAction>, listener: (DialogAction) -> Unit) {
        listView.setDialogActions(actions)
        listView.setOnActionClickListener(object : DialogActionClickListener {
            override fun onActionClick(action: DialogAction) {
                setActionsVisible(false)
                listener(action)
            }
        })
        setActionsVisible(true)
    }

    override fun setActionsVisible(visible: Boolean) {
        container.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun isActionsVisible(): Boolean = container.visibility == View.VISIBLE

    fun destroy() {
        listView.setOnActionClickListener(null)
        container.removeView(listView)
    }
}
