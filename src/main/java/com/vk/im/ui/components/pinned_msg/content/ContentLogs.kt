/*
 * Holds one log tag and one logger for the content code, both keyed to PinnedMsgComponent's class.
 */
package com.vk.im.ui.components.pinned_msg.content

import com.vk.im.log.LogManager
import com.vk.im.log.Logger

object ContentLogs {

    @JvmStatic
    val tag: String = PinnedMsgComponent::class.java.simpleName

    @JvmStatic
    val logger: Logger = LogManager.getLogger(PinnedMsgComponent::class.java)
}
