/*
 * Result of MsgListLoadInitCmd: the dialog map, the chosen history and its entry list, the
 * profiles and the delete-for-all flag, all of which TaskLoadInit.onResult copies into the
 * component's state.
 */
package com.vk.im.ui.components.msg_list.tasks

import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.MsgHistory
import com.vk.im.ui.components.viewcontrollers.msg_list.entry.EntryList

data class LoadInitModel(val dialogs: EntityIntMap<Dialog>, val history: MsgHistory, val membersInfo: ProfilesInfo, val deleteForAllChecked: Boolean, val entryList: EntryList)
