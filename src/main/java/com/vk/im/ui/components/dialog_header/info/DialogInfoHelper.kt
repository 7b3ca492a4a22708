/*
 * Stateless UI-thread helpers that turn a DialogInfoState into what the header view controller
 * draws: a RefreshInfo status and a DialogInfoHolder with the dialog and its profiles.
 */
package com.vk.im.ui.components.dialog_header.info

import android.support.annotation.UiThread
import com.vk.im.api.utils.NetworkBroadcastReceiver
import com.vk.im.engine.models.SyncState
import com.vk.im.ui.components.viewcontrollers.dialog_header.info.DialogInfoHolder
import com.vk.im.ui.components.viewcontrollers.dialog_header.info.RefreshInfo

@UiThread
object DialogInfoHelper
{
    @JvmStatic
    fun getRefreshInfo(state:DialogInfoState):RefreshInfo
    {
        return when(state.syncState)
        {
            // While connecting, the network receiver separates a reachable network (CONNECTING)
            // from none (WAIT_FOR_NETWORK); any sync state not listed yields DISCONNECTED.
            SyncState.CONNECTING ->

                if(NetworkBroadcastReceiver.isConnected())
                    RefreshInfo.CONNECTING
                else
                    RefreshInfo.WAIT_FOR_NETWORK

            SyncState.REFRESHING ->

                RefreshInfo.REFRESHING

            SyncState.CONNECTED ->

                if(state.canWrite)
                    RefreshInfo.REFRESHING
                else
                    RefreshInfo.CONNECTED

            else ->

                RefreshInfo.DISCONNECTED
        }
    }

    @JvmStatic
    fun buildDialogInfo(state:DialogInfoState):DialogInfoHolder
    {
        // Builds a new holder on each call, and dialog stays null when the state has none loaded.
        return DialogInfoHolder().also {
            it.dialog = state.getDialog()
            it.profiles = state.members.toProfiles()
        }
    }
}
