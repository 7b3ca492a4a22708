/*
 * Builds a vertical list of tappable text rows, one per DialogAction, and reports a tapped row's
 * action to a single listener. setDialogActions rebuilds every row from scratch, and labelOf maps
 * each action to the string resource its row shows. Each row's click handler reads the listener
 * only when tapped. So setOnActionClickListener may be called before or after setDialogActions,
 * and a null listener makes taps do nothing.
 */
package com.vk.im.ui.views.dialog_actions

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.im.ui.R
import com.vk.im.ui.components.common.DialogAction

/**
 * A vertical list of the actions offered for a dialog, one row each; a tap reports the action.
 */
class DialogActionsListView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /**
     * Read at click time by every row, so replacing it affects rows that already exist.
     */
    private var listener: DialogActionClickListener? = null

    init {
        orientation = VERTICAL
    }

    fun setOnActionClickListener(listener: DialogActionClickListener?) {
        this.listener = listener
    }

    fun setDialogActions(actions: List<DialogAction>) {
        // Clears earlier rows so that repeated calls replace the list instead of appending to it;
        // an empty list leaves the view with no rows.
        removeAllViews()
        // 16 dp in pixels, used as side padding and, times three, as the minimum row height. For
        // example, at density 2 this is 32 px, giving rows at least 96 px tall.
        val pad = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, resources.displayMetrics).toInt()
        for (action in actions) {
            val row = TextView(context)
            row.text = context.getString(labelOf(action))
            row.setTextColor(Color.BLACK)
            row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            row.gravity = Gravity.CENTER_VERTICAL
            row.minHeight = pad * 3
            row.setPadding(pad, 0, pad, 0)
            // Each row captures its own action, so a tap reports the action of that row whatever
            // order the list had.
            row.setOnClickListener { listener?.onActionClick(action) }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Maps an action to the string resource shown on its row. The when is an expression with no
     * else branch, so an action value without a label here fails to compile.
     */
    private fun labelOf(action: DialogAction): Int = when (action) {
        DialogAction.OPEN_USER_PROFILE -> R.string.vkim_dialog_action_open_user_profile
        DialogAction.OPEN_GROUP_PROFILE -> R.string.vkim_dialog_action_open_group_profile
        DialogAction.CHAT_SETTINGS -> R.string.vkim_dialog_action_chat_settings
        DialogAction.CREATE_SHORTCUT -> R.string.vkim_dialogs_list_option_create_shortcut
        DialogAction.PINNED_MSG_HIDE -> R.string.vkim_dialog_action_pinned_msg_hide
        DialogAction.PINNED_MSG_SHOW -> R.string.vkim_dialog_action_pinned_msg_show
        DialogAction.PINNED_MSG_DETACH -> R.string.vkim_dialog_action_pinned_msg_detach
        DialogAction.SHOW_ATTACHES -> R.string.vkim_dialog_action_show_attaches
        DialogAction.NOTIFICATIONS_ON -> R.string.vkim_dialogs_list_option_notifications_on
        DialogAction.NOTIFICATIONS_OFF -> R.string.vkim_dialogs_list_option_notifications_off
        DialogAction.MSGS_RECEIVE_ENABLED_ON -> R.string.vkim_dialogs_list_option_msg_receive_enable
        DialogAction.MSGS_RECEIVE_ENABLED_OFF -> R.string.vkim_dialogs_list_option_msg_receive_disable
        DialogAction.CHANNEL_INVITE_LINK -> R.string.vkim_dialog_action_channel_invite_link
        DialogAction.CLEAR_HISTORY -> R.string.vkim_dialogs_list_option_clear
        DialogAction.CLEAR_HISTORY_AND_LEAVE -> R.string.vkim_dialogs_list_option_clear_and_leave
        DialogAction.LEAVE -> R.string.vkim_dialog_action_leave
        DialogAction.LEAVE_CHANNEL -> R.string.vkim_msg_header_menu_leave_channel
        DialogAction.RETURN -> R.string.vkim_dialogs_list_option_return
        DialogAction.RETURN_TO_CHANNEL -> R.string.vkim_msg_header_menu_return_to_channel
    }
}
