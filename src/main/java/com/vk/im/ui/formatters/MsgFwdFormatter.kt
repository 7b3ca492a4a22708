package com.vk.im.ui.formatters

/** The forwarded-messages label (count, list) that the message list and the pinned bar name MsgFwdFormatter. */
typealias MsgFwdFormatter = ForwardedMsgFormatter
