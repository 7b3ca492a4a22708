package com.vk.auth

/** The result codes of a sign-in answer (see ResultReporter): errorCode 3 for an error or no token, else 0. */
class TokenResult(val data: TokenData) {
    @JvmField
    val errorCode: Int = if (data.error != null || data.accessToken.isNullOrEmpty()) 3 else 0
    @JvmField
    val resultCode: Int = 0
}
