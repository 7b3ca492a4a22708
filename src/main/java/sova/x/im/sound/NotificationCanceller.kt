/*
 * Dismisses the message notification with the given id through MessageNotifier.
 */
package sova.x.im.sound

import android.content.Context
import com.vk.im.ui.bridge.IntentActions
import com.vk.pushes.dispatch.MessageNotifier

object NotificationCanceller : IntentActions {

    override fun openWithId(context: Context, id: Int) =
        MessageNotifier.dismissMessage(context, id)
}
