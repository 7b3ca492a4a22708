/*
 * Maps a message to a Long marking the start of its day.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.entry

import com.vk.im.engine.models.messages.Msg

interface DayStartResolver {
    fun startOfDay(msg: Msg): Long
}
