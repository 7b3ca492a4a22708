package com.vk.core.util

import android.view.HapticFeedbackConstants
import com.vk.common.ActivityLifecycleHelper

/**
 * A short touch of the device (haptic feedback on the shown activity's window) that tells the
 * user an action was taken.
 */
object UiFeedback {
    @JvmStatic
    fun trigger() {
        ActivityLifecycleHelper.instance.currentActivity?.window?.decorView?.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
    }
}
