package com.vk.im.ui.formatters

/** The time of a forwarded message, as FwdMsgPart shows it (RelativeTimeFormatter2). */
typealias MsgFwdTimeFormatter = RelativeTimeFormatter2
