package com.vk.im.engine.models.conversations

/** Action of a bot keyboard button. */
enum class ButtonType {
    UNKNOWN,
    TEXT,
    LINK,
    CALLBACK
}
