package com.vk.im.ui.bridge

import android.content.Context

interface CallActions {
    /**
     * Called when a chat opens, before canCall/isCallActive are asked.
     */
    fun init()
    fun stopCall()
    fun showCallOptions(context: Context, dialogId: Int)
    /**
     * This takes the same dialogId as showCallOptions, so callers can check it before offering
     * call options.
     */
    fun canCall(dialogId: Int): Boolean
    fun isCallActive(): Boolean
}
