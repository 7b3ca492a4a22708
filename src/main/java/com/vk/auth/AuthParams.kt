package com.vk.auth

/** What an app asks VkAuthActivity to sign in for: its id, the access scopes and its secret key. */
class AuthParams(val appId: Int, val scope: Collection<String>, val secret: String?)
