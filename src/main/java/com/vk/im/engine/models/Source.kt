package com.vk.im.engine.models

/**
 * Where a command takes its data from: the cache only, the cache refreshed from the network when
 * expired, or the network always.
 */
enum class Source {
    CACHE,
    ACTUAL,
    NETWORK
}
