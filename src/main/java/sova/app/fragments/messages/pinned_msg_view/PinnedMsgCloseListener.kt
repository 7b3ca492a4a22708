/*
 * Finishes the host activity of the pinned-message fragment when the component reports an action,
 * but only while the fragment's isChecked flag is false.
 */
package sova.app.fragments.messages.pinned_msg_view

import android.support.annotation.UiThread
import com.vk.im.ui.components.pinned_msg.view.ComponentListener

@UiThread
class PinnedMsgCloseListener(
    private val fragment: PinnedMsgViewFragment
) : ComponentListener {
    override fun onAction() {
        if (!fragment.isChecked) {
            fragment.activity!!.finish()
        }
    }
}
