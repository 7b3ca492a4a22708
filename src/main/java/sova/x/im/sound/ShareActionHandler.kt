/*
 * Shares the given text through SharingManager by building an ActionsInfo that holds only that
 * text and sending it.
 */
package sova.x.im.sound

import android.content.Context
import com.vk.im.ui.bridge.StringActions
import com.vk.sharing.SharingManager
import com.vk.sharing.action.ActionsInfo

object ShareActionHandler : StringActions {

    override fun openByName(context: Context, name: String) =
        SharingManager.with(context).share(ActionsInfo.Builder().text(name).build()).send()
}
