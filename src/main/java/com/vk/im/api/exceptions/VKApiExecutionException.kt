/*
 * Carries a server error code with the method name, optional captcha and validation fields, and
 * code tests.
 */
package com.vk.im.api.exceptions

/**
 * The server returned an error object ({"error":{"error_code":...}}) for a method call.
 */
class VKApiExecutionException(
    val code: Int,
    val apiMethod: String,
    val errorMsg: String,
    val captchaSid: String = "",
    val captchaImg: String = "",
    val validationUrl: String = ""
) : VKApiException("$apiMethod failed with code $code: $errorMsg") {

    /**
     * Same value as code.
     */
    val errorCode: Int
        get() = code

    val isTokenExpired: Boolean
        get() = code == ERROR_AUTH

    val isCaptcha: Boolean
        get() = code == ERROR_CAPTCHA

    val isValidation: Boolean
        get() = code == ERROR_VALIDATION

    fun isTooManyRequests(): Boolean = code == ERROR_TOO_MANY_REQUESTS

    /** Server-side failures that may pass on a later attempt. */
    fun isRetryable(): Boolean = code == ERROR_UNKNOWN || code == ERROR_SERVER

    /**
     * The error codes that the is... checks and isRetryable compare against.
     */
    companion object {
        const val ERROR_UNKNOWN = 1
        const val ERROR_AUTH = 5
        const val ERROR_TOO_MANY_REQUESTS = 6
        const val ERROR_SERVER = 10
        const val ERROR_CAPTCHA = 14
        const val ERROR_VALIDATION = 17
    }
}
