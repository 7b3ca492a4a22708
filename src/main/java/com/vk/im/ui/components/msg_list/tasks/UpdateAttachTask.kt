/*
 * Replaces one changed attachment in the current entry list. When replaceAttach reports a change,
 * the entries are pushed to the view while the scroll anchor is held. execute runs synchronously
 * and passes the Boolean from replaceAttach straight to onResult.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.models.attaches.Attach
import com.vk.im.log.LogManager
import com.vk.im.ui.components.msg_list.MsgListComponent
import com.vk.im.ui.components.viewcontrollers.msg_list.MsgListController
import com.vk.im.ui.utils.ui_queue_task.LightTask

/**
 * Обновляет view, нагружая [com.vk.im.ui.components.msg_list.StateHistory] изменненым [attach]
 */
class UpdateAttachTask(
    private val controller: MsgListComponent,
    private val attach: Attach
) : LightTask<Boolean>() {

    override fun onResult(result: Boolean) {
        if (result) {
            val oldState = controller.stateHistory
            // Without a view there is nothing to redraw. The anchor is taken before setEntries so
            // the position can be restored afterwards.
            val view = controller.view ?: return

            val scrollAnchor = view.getScrollAnchor()

            view.setEntries(this, oldState.entryState)
            if (scrollAnchor != null) view.scrollToAnchor(scrollAnchor)
        }
    }

    override fun execute() {
        val oldState = controller.stateHistory
        deliverResult(oldState.entryState.replaceAttach(attach))
    }

    override fun onError(t: Throwable) {
        log.error(t)
        controller.view?.showError(t)
    }

    override fun toString() = "TaskUpdateAttach(attach=$attach)"

    companion object {
        private val log = LogManager.getLogger(UpdateAttachTask::class.java)!!
    }
}
