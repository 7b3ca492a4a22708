/*
 * Pairs a dialogs history with its profile info, held under the name members.
 */
package com.vk.im.engine.models.dialogs

import com.vk.im.engine.models.ProfilesInfo

data class DialogsHistoryExt(
        val history: DialogsHistory,
        val members: ProfilesInfo)
