package com.vk.im.api.multipart

/**
 * Checks of the API configuration; each throws IllegalArgumentException on a bad value.
 */
object ArgumentChecks {

    @JvmStatic
    fun checkNotNull(value: Any?) {
        require(value != null) { "Value is null" }
    }

    @JvmStatic
    fun checkPositive(value: Int) {
        require(value > 0) { "Value is not positive: $value" }
    }

    @JvmStatic
    fun checkNotEmpty(value: String?) {
        require(!value.isNullOrEmpty()) { "Value is null or empty" }
    }

    @JvmStatic
    fun checkLang(lang: String?) {
        require(!lang.isNullOrBlank()) { "Illegal lang value: $lang" }
    }

    /** The token may be empty until the user logs in. */
    @JvmStatic
    fun checkAccessToken(token: String?) {
        require(token != null) { "accessToken is null" }
    }

    @JvmStatic
    fun checkSecret(secret: String?) {
        require(secret != null) { "secret is null" }
    }
}
