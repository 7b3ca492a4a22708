package com.vk.im.ui.utils

import android.content.IntentFilter

/**
 * The filter BroadcastRegistrar registers its receiver with.
 */
object ReceiverFilters {

    @JvmStatic
    fun create(): IntentFilter = IntentFilters.timeChanged()
}
