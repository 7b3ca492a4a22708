/*
 * Popup click handler: a negative id leaves group -id, and any other id deletes friend id. Both
 * pass onUnsubscribed along, and every click is reported as handled.
 */
package com.vk.common.subscribe

import android.view.MenuItem
import android.view.View
import android.support.v7.widget.PopupMenu

class MenuItemListener(private val id: Int, private val v: View, private val onUnsubscribed: ((Int) -> Unit)?): PopupMenu.OnMenuItemClickListener {

    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (id < 0) {
            LivePresenter2.leaveGroup(v.context, -id, onUnsubscribed)
        } else {
            LivePresenter2.deleteFriend(v.context, id, onUnsubscribed)
        }

        return true
    }

}
