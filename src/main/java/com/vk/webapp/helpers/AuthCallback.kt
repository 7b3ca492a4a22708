/*
 * Receives the outcome of a WebView login: a token or error fields.
 */
package com.vk.webapp.helpers

interface AuthCallback {
    fun onToken(accessToken: String)

    fun onError(errorDesc: String?, errorType: String?, errorReason: String?)
}
