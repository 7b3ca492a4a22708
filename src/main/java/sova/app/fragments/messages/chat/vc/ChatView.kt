package sova.app.fragments.messages.chat.vc

import android.app.Fragment
import com.vk.core.util.RxUtils
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.utils.collection.IntSet
import com.vk.navigation.ActivityHost
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

interface ChatView {

    fun getRouter(): ActivityHost

    fun getFragment(): Fragment

    fun showEmptyState()

    fun showAlert(title: String, text: String)

    fun setProgressVisible(visible: Boolean)

    fun setHighlighted(id: Int, show: Boolean)

    //message actions
    //region
    fun onMessageSelected(msg: MsgFromUser)

    /**
     * Unlike sendAttach's callbacks, onDeleted has no default and must be passed.
     */
    fun deleteMessage(msg: MsgFromUser, onDeleted: (() -> Unit))
    //endregion

    //attach actions
    //region
    fun removeAttach(attach: Attach)

    /**
     * Defaults are id 0, a no-op success consumer and a no-op error action, so callers may pass
     * only the attach.
     */
    fun sendAttach(id: Int = 0, attach: Attach, onSuccess: Consumer<Any> = RxUtils.emptyConsumer(), onError: Action = Action {})
    //endregion


    fun sendMessage(dialogId: Int, text: String, attaches: List<Attach>, fwdIds: IntSet, onSuccess: Consumer<Any>, onError: Action)


    fun refresh()

    /** Told when the chat pauses: the dialog and whether its bot keyboard was open. No host keeps it yet. */
    fun sendFwdCount(peerId: Int, botKeyboardVisible: Boolean) {}

    fun reloadDialog()

    fun scrollToBottom()

}
