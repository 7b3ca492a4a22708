package com.vk.im.engine.models

/** Sort order of a history query. */
enum class Order {
    ASC,
    DESC
}
