/*
 * Classifies connection type and subtype codes with NetworkType's hasType and hasSubtype checks.
 */
package com.vk.core.network

val defaultFlags: Int = 17

/**
 * Поиск мобильного типа
 */
fun findMobileType(type: Int): NetworkType? {
    // Checks 2G, then 3G, then 4G, and returns the first whose subtype matches, or null if none
    // match.
    return listOf(NetworkType.MOBILE_2G, NetworkType.MOBILE_3G, NetworkType.MOBILE_4G)
            .firstOrNull { it.hasSubtype(type) }
}

/**
 * Является ли соединение достаточно быстрым
 */
fun isFastConnection(type: Int, subtype: Int): Boolean {
    // A connection counts as fast for Ethernet, Wi-Fi or WiMAX by type, or for 4G or fast 3G by
    // subtype; type and subtype are tested independently.
    return NetworkType.ETHERNET.hasType(type) || NetworkType.WIFI.hasType(type) || NetworkType.WIMAX.hasType(type) ||
            NetworkType.MOBILE_4G.hasSubtype(subtype) || NetworkType.MOBILE_FAST_3G.hasSubtype(subtype)
}
