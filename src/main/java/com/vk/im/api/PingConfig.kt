package com.vk.im.api

/**
 * The primary constructor is private, so outside callers always get the default timeout.
 */
class PingConfig private constructor(val timeout: Long) {

    val pingUrl = "https://vk.com/ping.txt"

    // Uses the default ping timeout.
    constructor() : this(400)
}
