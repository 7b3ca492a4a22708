package com.vk.pushes.dispatch

/**
 * The push types PushNotificationFactory handles in groups: the message pushes, the mentions, and
 * the types whose picture is a person's avatar (cut to a circle).
 */
object PushTypeRegistry {
    val messageTypes = setOf("msg", "chat")
    val mentionTypes = setOf("mention", "comment_mention")
    val imageTypes = setOf("user", "avatar")
}
