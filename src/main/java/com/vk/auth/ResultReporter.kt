package com.vk.auth

import android.content.Context
import android.content.Intent

/**
 * Tells the result of an app sign-in (VkAuthActivity) by a broadcast to AuthUtils' result package: 0 signed in, 1
 * cancelled or no app to sign in with, 2 no parameters or no answer, 3 refused.
 */
object ResultReporter {
    const val ACTION_RESULT = "com.vk.auth.RESULT"

    @JvmStatic
    fun report(context: Context, code: Int) {
        context.sendBroadcast(Intent(ACTION_RESULT).putExtra("code", code).setPackage(AuthUtils.resultPackage ?: context.packageName))
    }
}
