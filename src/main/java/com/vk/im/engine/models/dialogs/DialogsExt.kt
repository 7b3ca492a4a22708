/*
 * Bundles an int-keyed map of dialogs with the profile info that accompanies them.
 */
package com.vk.im.engine.models.dialogs

import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.ProfilesInfo

data class DialogsExt(
        val dialogs: EntityIntMap<Dialog>,
        val info: ProfilesInfo)
