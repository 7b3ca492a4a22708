package com.vk.im.engine.models.messages

import com.vk.im.engine.models.ProfilesInfo

/**
 * A message history with the profiles of the members its messages name.
 */
data class MsgHistoryExt(
        val history: MsgHistory,
        val profiles: ProfilesInfo)
