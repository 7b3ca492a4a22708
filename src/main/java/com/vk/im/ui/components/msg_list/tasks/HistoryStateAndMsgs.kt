/*
 * Bundles a message-list history state with an int-keyed map of messages as one value.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.components.msg_list.StateHistory

class HistoryStateAndMsgs(
        val stateHistory: StateHistory,
        val msgs: EntityIntMap<Msg>
)
