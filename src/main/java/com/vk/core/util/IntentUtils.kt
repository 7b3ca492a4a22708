package com.vk.core.util

import android.content.Context
import android.content.Intent

object IntentUtils {

    /**
     * Whether some activity handles the intent (starting one that none handles throws).
     */
    @JvmStatic
    fun isResolvable(context: Context, intent: Intent): Boolean {
        return intent.resolveActivity(context.packageManager) != null
    }
}
