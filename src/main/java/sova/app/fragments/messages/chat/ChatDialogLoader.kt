/*
 * Turns engine events into refreshes of one dialog in a ChatFragment. A dialog update that carries
 * the tracked id is applied directly. Any content change reloads from cache and then from network.
 * A send failure or message failure reloads from network only when it concerns this dialog. Other
 * event types are ignored.
 */
package sova.app.fragments.messages.chat

import com.vk.im.engine.event.ContentChangedEvent
import com.vk.im.engine.event.EngineEvent
import com.vk.im.engine.event.MsgSendFailedEvent
import com.vk.im.engine.event.OnDialogUpdateEvent
import com.vk.im.engine.event.OnMsgFailedEvent
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import io.reactivex.functions.Consumer

class ChatDialogLoader(private var dialogId: Int, private val fragment: ChatFragment) : Consumer<Any> {

    override fun accept(event: Any) {
        // Anything that is not an EngineEvent makes this cast throw ClassCastException.
        val engineEvent = event as EngineEvent

        when {
            engineEvent is OnDialogUpdateEvent -> {
                val dialog: Dialog? = engineEvent.dialogs.getValue(dialogId)
                if (dialog != null) {
                    fragment.applyDialog(dialog)
                }
            }
            engineEvent is ContentChangedEvent -> {
                fragment.loadDialog(Source.CACHE)
                fragment.loadDialog(Source.NETWORK)
            }
            // Failure events for other dialogs fall through without a reload.
            engineEvent is MsgSendFailedEvent -> if (engineEvent.dialogId == dialogId) {
                fragment.loadDialog(Source.NETWORK)
            }
            engineEvent is OnMsgFailedEvent -> if (engineEvent.dialogId == dialogId) {
                fragment.loadDialog(Source.NETWORK)
            }
        }
    }
}
