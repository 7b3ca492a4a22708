package com.vk.auth

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Helpers of the app sign-in (VkAuthActivity). */
object AuthUtils {
    /** The package that the sign-in results go to (ResultReporter). */
    @JvmStatic
    var resultPackage: String? = null
        private set

    @JvmStatic
    fun init(context: Context, resultPackage: String) {
        this.resultPackage = resultPackage
    }

    /** Whether an installed activity answers the action. */
    @JvmStatic
    fun canResolveIntent(context: Context, action: String): Boolean =
            context.packageManager.queryIntentActivities(Intent(action), 0).isNotEmpty()

    /** "key=value&key=value" (URL-encoded, as a redirect fragment carries a token) as a map. */
    @JvmStatic
    fun parseExtras(data: String?): Map<String, String> {
        val uri = Uri.parse("x://x?" + (data ?: ""))
        return uri.queryParameterNames.associateWith { uri.getQueryParameter(it) ?: "" }
    }
}
