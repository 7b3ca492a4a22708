package com.vk.im.api.exceptions

/**
 * The long poll server answered {"failed": code}: 1 - history is outdated, 2 - key expired,
 * 3 - information lost.
 */
class ApiLongPollException(val failed: Int, val ts: Long) : VKApiException("long poll failed: $failed")
