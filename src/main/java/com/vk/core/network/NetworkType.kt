/*
 * Sorts connections into kinds by ConnectivityManager type and mobile links into generations by
 * TelephonyManager subtype: the first four constants hold only types, the rest only subtypes. The
 * companion lists each group, and every lookup is a linear scan of a small array.
 */
package com.vk.core.network

import android.net.ConnectivityManager
import android.telephony.TelephonyManager

/**
 * Connection kinds by ConnectivityManager type, and mobile generations by TelephonyManager subtype.
 */
enum class NetworkType(private val types: IntArray, private val subtypes: IntArray) {
    ETHERNET(intArrayOf(ConnectivityManager.TYPE_ETHERNET), intArrayOf()),
    WIFI(intArrayOf(ConnectivityManager.TYPE_WIFI), intArrayOf()),
    WIMAX(intArrayOf(ConnectivityManager.TYPE_WIMAX), intArrayOf()),
    /**
     * All the mobile connection types, including the DUN, HIPRI, MMS and SUPL variants, count as
     * MOBILE.
     */
    MOBILE(intArrayOf(ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_MOBILE_DUN,
            ConnectivityManager.TYPE_MOBILE_HIPRI, ConnectivityManager.TYPE_MOBILE_MMS,
            ConnectivityManager.TYPE_MOBILE_SUPL), intArrayOf()),
    MOBILE_2G(intArrayOf(), intArrayOf(TelephonyManager.NETWORK_TYPE_GPRS, TelephonyManager.NETWORK_TYPE_EDGE,
            TelephonyManager.NETWORK_TYPE_CDMA, TelephonyManager.NETWORK_TYPE_1xRTT, TelephonyManager.NETWORK_TYPE_IDEN,
            TelephonyManager.NETWORK_TYPE_GSM)),
    MOBILE_3G(intArrayOf(), intArrayOf(TelephonyManager.NETWORK_TYPE_UMTS, TelephonyManager.NETWORK_TYPE_EVDO_0,
            TelephonyManager.NETWORK_TYPE_EVDO_A, TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_EVDO_B, TelephonyManager.NETWORK_TYPE_EHRPD,
            TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_TD_SCDMA)),
    /**
     * Each subtype here also appears in MOBILE_3G, so for HSPA, for example, both constants report
     * a match.
     */
    MOBILE_FAST_3G(intArrayOf(), intArrayOf(TelephonyManager.NETWORK_TYPE_HSDPA, TelephonyManager.NETWORK_TYPE_HSUPA,
            TelephonyManager.NETWORK_TYPE_HSPA, TelephonyManager.NETWORK_TYPE_HSPAP, TelephonyManager.NETWORK_TYPE_EVDO_B,
            TelephonyManager.NETWORK_TYPE_EHRPD)),
    MOBILE_4G(intArrayOf(), intArrayOf(TelephonyManager.NETWORK_TYPE_LTE, TelephonyManager.NETWORK_TYPE_IWLAN));

    /**
     * A constant with an empty array never matches: WIFI.hasSubtype and MOBILE_4G.hasType are
     * false for every value.
     */
    fun hasType(type: Int): Boolean = types.contains(type)

    fun hasSubtype(subtype: Int): Boolean = subtypes.contains(subtype)

    fun isConnectionType(type: Int): Boolean = hasType(type)

    fun isMobileSubtype(subtype: Int): Boolean = hasSubtype(subtype)

    operator fun contains(subtype: Int): Boolean = hasSubtype(subtype)

    companion object {
        @JvmStatic
        fun connectionTypes(): List<NetworkType> = listOf(ETHERNET, WIFI, WIMAX, MOBILE)

        // MOBILE_FAST_3G is not in this list, which runs from 2G to 4G.
        @JvmStatic
        fun mobileTypes(): List<NetworkType> = listOf(MOBILE_2G, MOBILE_3G, MOBILE_4G)
    }
}
