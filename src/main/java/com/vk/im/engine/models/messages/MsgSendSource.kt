package com.vk.im.engine.models.messages

/** Where a message being sent came from: typed by the user or a button of a bot keyboard. */
enum class MsgSendSource {
    USER_INPUT,
    BOT_KEYBOARD
}
