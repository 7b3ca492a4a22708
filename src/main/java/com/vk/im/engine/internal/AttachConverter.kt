package com.vk.im.engine.internal

import android.content.Context
import com.vk.core.serialize.Serializer
import com.vk.im.engine.models.attaches.Attach

/**
 * Makes the attach a message being sent stores: its own copy, so the caller's object stays as it was (the send
 * sets local ids and sync states on it; the upload sets the owner the server gives).
 */
object AttachConverter {
    @JvmStatic
    fun convert(context: Context, ownerId: Int, attach: Attach): Attach = Serializer.copy(attach)
}
