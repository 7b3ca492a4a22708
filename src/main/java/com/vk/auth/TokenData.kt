package com.vk.auth

/** The answer of the sign-in app: its access token, user id and secret, or its error. */
class TokenData(data: Map<String, String>) {
    val accessToken: String? = data["access_token"]
    val userId: Int = data["user_id"]?.toIntOrNull() ?: 0
    val secret: String? = data["secret"]
    val error: String? = data["error"]
}
