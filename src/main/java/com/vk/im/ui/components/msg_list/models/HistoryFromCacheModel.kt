/*
 * Result of a history load from cache: the dialogs, the message history with its entry list, and
 * members info, which TaskLoadHistoryViaCache.onResult reads.
 */
package com.vk.im.ui.components.msg_list.models

import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.MsgHistory
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList

data class HistoryFromCacheModel(val dialogs: EntityIntMap<Dialog>, val history: MsgHistory, val entryList: EntryList, val members: ProfilesInfo)
