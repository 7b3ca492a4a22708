package com.vk.core.network

/** The app's network proxy: why it was switched on or off (see [ProxyTracker]). */
class NetworkProxy {
    enum class Reason {
        PROXY_NO_NEEDED,
        PROXY_NOT_SUPPORTED,
        PROXY_DISABLED_SERVER,
        PROXY_DISABLED_SERVER_ERROR,
        PROXY_DISABLED_USER,
        PROXY_ENABLED_SERVER,
        PROXY_ENABLED_FOR_SERVER
    }
}
