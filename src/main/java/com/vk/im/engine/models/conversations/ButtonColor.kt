package com.vk.im.engine.models.conversations

/** Colour of a bot keyboard button. */
enum class ButtonColor {
    DEFAULT,
    NEGATIVE,
    POSITIVE,
    PRIMARY
}
