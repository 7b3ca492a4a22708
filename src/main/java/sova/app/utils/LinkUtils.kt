/*
 * Builds LinkListener callbacks for link handling. createErrorCallback only shows a toast when an
 * error arrives. createLinkCallback parses the link once and opens it through AwayLinkHandler on
 * success. On error, it ignores a DisposableException, shows a toast for the access-denied and
 * network cases, and still opens the link for any other error.
 */
package sova.app.utils

import android.content.Context
import android.net.Uri
import com.vk.common.links.AwayLinkHandler
import com.vk.common.links.LinkListener
import com.vk.common.links.exceptions.DisposableException
import com.vk.common.links.LinkRouter.LinkOptions
import com.vk.core.util.ContextUtils
import sova.x.R
import sova.api.APIException

object LinkUtils {

    @JvmStatic
    fun createErrorCallback(context: Context): LinkListener {
        return ErrorToastCallback(context)
    }

    @JvmStatic
    fun createLinkCallback(context: Context, link: String): LinkListener {
        val uri = Uri.parse(link)
        // Each callback gets its own default LinkOptions, used for the success path and the error
        // fallback alike.
        val options = LinkOptions()
        return OpenLinkCallback(context, options, uri)
    }

    private fun isAccessDeniedError(throwable: Throwable): Boolean {
        return throwable is APIException && throwable.code == 15
    }

    private fun isNetworkError(throwable: Throwable): Boolean {
        return throwable is APIException && throwable.code == -1
    }

    private fun showError(context: Context, throwable: Throwable) {
        // Any throwable that fails the access check, including non-API exceptions, shows the
        // generic error string.
        val textRes = if (isAccessDeniedError(throwable)) R.string.access_error else R.string.error
        ContextUtils.showToast(context, context.getString(textRes), 0)
    }

    private fun openLink(context: Context, options: LinkOptions, uri: Uri) {
        AwayLinkHandler.openUri(context, uri, options)
    }

    private class ErrorToastCallback(private val context: Context) : LinkListener {
        override fun onSuccess() {
        }

        override fun onError(throwable: Throwable) {
            showError(context, throwable)
        }

        override fun onFinish() {
        }
    }

    private class OpenLinkCallback(
        private val context: Context,
        private val options: LinkOptions,
        private val uri: Uri,
    ) : LinkListener {
        override fun onSuccess() {
            openLink(context, options, uri)
        }

        override fun onError(throwable: Throwable) {
            // Returning here skips both the toasts and the fallback open.
            if (throwable is DisposableException) {
                return
            }
            when {
                // The access check runs first, so an API error matching both checks shows the
                // access toast.
                isAccessDeniedError(throwable) -> showError(context, throwable)
                isNetworkError(throwable) -> ContextUtils.showToastRes(context, R.string.common_network_error, 0)
                else -> openLink(context, options, uri)
            }
        }

        override fun onFinish() {
        }
    }
}
