/*
 * Returns the configured reconnect delay (750 ms by default) only when that delay is above zero,
 * the sync state is CONNECTED, and the device reports both network and readiness; otherwise it
 * returns 0. getEngineCacheLifetime only unwraps the engine's environment and gives 0 when there
 * is none.
 */
package com.vk.im.engine

import com.vk.im.api.utils.NetworkBroadcastReceiver
import com.vk.im.engine.models.SyncState

object CacheLifetimeHelper {
    @JvmStatic
    fun getEngineCacheLifetime(engine: ImEngine): Long {
        return engine.getEnvironment()?.let { getSessionCacheLifetime(it) } ?: 0L
    }

    @JvmStatic
    fun getSessionCacheLifetime(env: EngineApi): Long {
        val config = env.getImConfig() ?: return 0L
        val state = env.getSyncStateOrNull() ?: SyncState.DISCONNECTED
        val isReconnectEnabled = config.reconnectDelay > 0
        val isSessionConnected = state == SyncState.CONNECTED
        // A null flag passes the check; only an explicit false makes the result 0.
        val isNetworkAvailable = NetworkBroadcastReceiver.getDeviceFlag() != false
        val isDeviceReady = NetworkBroadcastReceiver.isDeviceReady()
        return if (isReconnectEnabled && isSessionConnected && isNetworkAvailable && isDeviceReady) {
            config.reconnectDelay
        } else {
            0L
        }
    }
}
