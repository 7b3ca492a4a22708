/*
 * Pairs a dialog members list, wrapped in EntityValue, with profile info. Both default to empty
 * instances.
 */
package com.vk.im.engine.models.dialogs

import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.ProfilesInfo

data class DialogMembersListExt(
        val list: EntityValue<DialogMembersList> = EntityValue(DialogMembersList()),
        val info: ProfilesInfo = ProfilesInfo())
