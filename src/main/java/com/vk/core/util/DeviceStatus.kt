/*
 * Reports device state (wired headset, idle mode, connection type and name, signal strength and
 * screen state) by querying Android system services each time a property or method is read.
 * Several getters branch on Build.VERSION.SDK_INT to choose an API for the running release.
 * Network naming, Wi-Fi detection and signal logic all go through activeNetworkType and
 * activeNetworkSubtype, which read the current active network on every call. isStrongSignal checks
 * permissions and then relies on getSignalLevel.
 */
package com.vk.core.util

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.content.Context
import android.hardware.display.DisplayManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.support.annotation.IntRange
import android.support.annotation.RequiresPermission
import android.support.v4.util.ArrayMap
import android.telephony.CellInfoCdma
import android.telephony.CellInfoGsm
import android.telephony.CellInfoLte
import android.telephony.CellInfoWcdma
import android.telephony.TelephonyManager
import android.view.Display
import com.vk.core.network.NetworkType
import com.vk.core.network.findMobileType
import com.vk.core.network.isFastConnection

@SuppressLint("MissingPermission")
class DeviceStatus(private val context: Context) {

    val isMusicActive2: Boolean get() = audioManager.isMusicActive

    val isHeadsetConnected: Boolean get() {
        // Above LOLLIPOP_MR1 (or below BASE) the output device list is scanned for
        // TYPE_WIRED_HEADSET entries; otherwise the older isWiredHeadsetOn flag is used.
        if (Build.VERSION_CODES.BASE > Build.VERSION.SDK_INT || Build.VERSION_CODES.LOLLIPOP_MR1 < Build.VERSION.SDK_INT) {
            return audioManager
                    .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .filter { it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET }
                    .isNotEmpty()
        } else {
            return audioManager.isWiredHeadsetOn
        }
    }

    val isDeviceIdle: Boolean get() {
        // The reflection probe runs only when SDK_INT is above LOLLIPOP_MR1 or not positive; older
        // releases report false.
        if (0 >= Build.VERSION.SDK_INT || Build.VERSION_CODES.LOLLIPOP_MR1 < Build.VERSION.SDK_INT) {
            return isLightDeviceIdleModeViaReflection()
        }
        return false
    }

    /**
     * Android 6.0+ only
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun isLightDeviceIdleModeViaReflection(): Boolean {
        val powerManager = (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // Reads the manager's internal mService field and invokes its isLightDeviceIdleMode method
        // on it; any exception along the way yields false.
        try {
            val mService = ReflectUtils.findField(powerManager, "mService")
            val isLightDeviceIdleMode = ReflectUtils.findMethod(mService, "isLightDeviceIdleMode")
            return isLightDeviceIdleMode.invoke(mService) as Boolean
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Android 6.0+ only
     */
    val isDeviceIdleMode2: Boolean get() {
        if (0 >= Build.VERSION.SDK_INT || Build.VERSION_CODES.LOLLIPOP_MR1 < Build.VERSION.SDK_INT) {
            return powerManager.isDeviceIdleMode
        }
        return false
    }

    @RequiresPermission(allOf = arrayOf(Manifest.permission.ACCESS_NETWORK_STATE))
    fun getNetworkTypeName(): String {
        // Takes the first type from connectionTypes() that accepts the active type and lowercases
        // its name; with no match the raw number is returned, e.g. "-1" when nothing is active.
        return NetworkType.connectionTypes().find { it.isConnectionType(activeNetworkType) }?.toString()?.toLowerCase() ?: "$activeNetworkType"
    }

    @RequiresPermission(allOf = arrayOf(Manifest.permission.ACCESS_NETWORK_STATE))
    fun getMobileNetworkTypeName(): String {
        // Non-mobile or absent networks yield an empty string rather than a subtype name.
        if (!NetworkType.MOBILE.isConnectionType(activeNetworkType)) {
            return ""
        }
        val subtype = activeNetworkSubtype
        return NetworkType.mobileTypes().find { it.isMobileSubtype(subtype) }?.toString()?.toLowerCase() ?: "$activeNetworkSubtype"
    }

    @get:RequiresPermission(allOf = arrayOf(Manifest.permission.ACCESS_NETWORK_STATE))
    private val activeNetworkType: Int
        get() {
            // -1 marks the absence of an active network for every caller here.
            return connectivityManager.activeNetworkInfo?.type ?: -1
        }

    @get:RequiresPermission(allOf = arrayOf(Manifest.permission.ACCESS_NETWORK_STATE))
    val activeNetworkSubtype: Int
        get() {
            return connectivityManager.activeNetworkInfo?.subtype ?: -1
        }

    val isNetworkConnected: Boolean get() {
        // A network that is still connecting also counts; missing network info gives false.
        return connectivityManager.activeNetworkInfo?.isConnectedOrConnecting == true
    }

    val isWifiConnected: Boolean get() = activeNetworkType == ConnectivityManager.TYPE_WIFI

    val isConnectionFast: Boolean get() = isFastConnection(activeNetworkType, activeNetworkSubtype)

    /**
     * Returns signal level of current active network, 0-4
     * @return Current signal level if possible, -1 if a required permission is missing, 0 - if network signal level is unknown
     */
    @IntRange(from = (-1).toLong(), to = 4)
    @RequiresPermission(allOf = arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE))
    fun getSignalLevel(): Int {
        return when {
        // Needs ACCESS_WIFI_STATE; calculateSignalLevel with 5 buckets maps RSSI onto 0..4, and a
        // null connectionInfo returns 0 from the whole function.
        isWifiConnected -> when {
            ContextUtils.hasPermission(context, Manifest.permission.ACCESS_WIFI_STATE) -> {
                val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                val wifiInfo = wifiManager.connectionInfo ?: return 0
                WifiManager.calculateSignalLevel(wifiInfo.rssi, 5)
            }
            else -> -1
        }
        // Any of these five mobile connection types is treated as cellular.
        activeNetworkType.let {
            it == ConnectivityManager.TYPE_MOBILE ||
                    it == ConnectivityManager.TYPE_MOBILE_DUN ||
                    it == ConnectivityManager.TYPE_MOBILE_HIPRI ||
                    it == ConnectivityManager.TYPE_MOBILE_MMS ||
                    it == ConnectivityManager.TYPE_MOBILE_SUPL
        } -> {
            val subtype = activeNetworkSubtype

            // Without coarse location the cell list is not read and -1 is reported.
            if (!ContextUtils.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                return -1
            }
            val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            // Only registered cells are kept; a null or empty list, or a subtype findMobileType
            // cannot place, each give 0.
            val infos = telephonyManager.allCellInfo?.filter { it.isRegistered }
            val connectionType = findMobileType(subtype) ?: return 0

            if (infos == null || infos.isEmpty()) {
                return 0
            }
            // Cells are keyed by generation, so a later cell of the same generation overwrites an
            // earlier one's level.
            val map = ArrayMap<NetworkType, Int>()
            infos.forEach {
                when (it) {
                    is CellInfoGsm -> map.put(NetworkType.MOBILE_2G, it.cellSignalStrength.level)
                    is CellInfoCdma -> map.put(NetworkType.MOBILE_3G, it.cellSignalStrength.level)
                    is CellInfoWcdma -> map.put(NetworkType.MOBILE_3G, it.cellSignalStrength.level)
                    is CellInfoLte -> map.put(NetworkType.MOBILE_4G, it.cellSignalStrength.level)
                }
            }
            // Prefers the level for the active subtype's generation, else any stored level.
            // Example: MOBILE_4G active, with GSM level 1 and LTE level 3 registered, gives 3;
            // with only the GSM cell it gives 1.
            map[connectionType] ?: map.values.firstOrNull() ?: 0
        }
        // Wired Ethernet is reported as full strength.
        activeNetworkType == ConnectivityManager.TYPE_ETHERNET -> 4
        else -> 0
    }
    }

    /**
     * @return true if signal level is 2 or higher, false if it is lower, null if the required permissions are missing
     */
    @RequiresPermission(allOf = arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION))
    fun isStrongSignal(): Boolean? {
        // Both permissions are required, so getSignalLevel cannot reach its -1 paths here; level 2
        // gives true, level 1 gives false.
        if (!arrayOf(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_COARSE_LOCATION).all {
            ContextUtils.hasPermission(context, it)
        }) {
            return null
        }
        return getSignalLevel() >= 2
    }

    /**
     * These service getters call getSystemService on every access instead of caching.
     */
    @get:TargetApi(Build.VERSION_CODES.BASE)
    private val connectivityManager: ConnectivityManager
        get() {
            return context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        }

    @get:TargetApi(Build.VERSION_CODES.BASE)
    private val powerManager: PowerManager
        get() {
            return context.getSystemService(Context.POWER_SERVICE) as PowerManager
        }

    @get:TargetApi(Build.VERSION_CODES.BASE)
    private val audioManager: AudioManager
        get() = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    val isScreenOn2: Boolean get() {
        // At or below ECLAIR_0_1 the result is always true; ECLAIR_MR1 through KITKAT use
        // PowerManager.isScreenOn.
        return if (Build.VERSION_CODES.BASE > Build.VERSION.SDK_INT || Build.VERSION_CODES.ECLAIR_0_1 < Build.VERSION.SDK_INT) when {
            Build.VERSION_CODES.ECLAIR_MR1 <= Build.VERSION.SDK_INT && Build.VERSION_CODES.KITKAT >= Build.VERSION.SDK_INT -> powerManager.isScreenOn
            else -> {
                // Newer releases treat the screen as on if any display reports STATE_ON or the
                // device is interactive.
                val displayManager = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager)
                val isDisplaySreenOn = displayManager.displays.any { it.state == Display.STATE_ON }
                val isPowerScreenOn = powerManager.isInteractive

                isDisplaySreenOn || isPowerScreenOn
            }
        } else true
    }
}
