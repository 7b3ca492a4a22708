/*
 * Maps a connection refresh state to a localized status text for the dialog header.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_header.info

import android.content.Context
import android.support.annotation.UiThread
import com.vk.im.ui.R

@UiThread
internal class SyncStateTextProvider(private val context: Context) {

    fun getStateText(info: RefreshInfo): CharSequence {
        return when (info) {
            RefreshInfo.REFRESHING -> context.getString(R.string.vkim_sync_state_refreshing_dots)
            RefreshInfo.WAIT_FOR_NETWORK -> context.getString(R.string.vkim_sync_state_wait_for_network_dots)
            // Disconnected and connecting share the connecting text, and the else branch returns
            // the same text for every other state. Only refreshing and waiting for network get
            // their own wording.
            RefreshInfo.DISCONNECTED, RefreshInfo.CONNECTING -> context.getString(R.string.vkim_sync_state_connecting_dots)
            else -> {
                context.getString(R.string.vkim_sync_state_connecting_dots)
            }
        }
    }
}
