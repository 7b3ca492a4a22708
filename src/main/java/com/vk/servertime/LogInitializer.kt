/*
 * Sets up the L file logger with the hidden directory, the network user agent and a sink that
 * decides when logging runs and where its work goes. The sink turns logging on only for a
 * logged-in user with the debug preference set, and runs log jobs on the low-priority pool. It
 * hands each finished log path to DocumentSendTask on the main thread, which shares or uploads it.
 */
package com.vk.servertime

import android.text.TextUtils
import com.vk.core.files.FileUtils
import com.vk.core.network.Network
import com.vk.core.preference.Preference
import com.vk.core.thread.ThreadPools
import com.vk.core.util.MainThread2
import com.vk.core.util.ToastUtils
import sova.x.auth.AuthSession
import sova.app.utils.L

object LogInitializer {

    @JvmStatic
    fun init() {
        val dir = FileUtils.getHiddenDir()
        val userAgent = Network.getInstance().getConfig().getUserAgent()
        L.init("com.vkontakte.android", dir, userAgent, false, object : L.LogSink {
            override fun isEnabled(): Boolean {
                val isLoggedIn = AuthSession.getInstance().isLoggedIn()
                val isLogsEnabled = Preference.getDefault().getBoolean("__dbg_log_to_file", false)
                // File logging is on only for a logged-in user who switched the debug preference on.
                return isLoggedIn && isLogsEnabled
            }

            override fun post(runnable: Runnable, priority: Boolean) {
                if (priority) {
                    ToastUtils.showToast("Отладочная информация записывается в файл!")
                }
                ThreadPools.lowPriorityScheduler.execute(runnable)
            }

            override fun write(path: String, share: Boolean) {
                // An empty path leaves nothing to send, so no task is posted.
                if (TextUtils.isEmpty(path)) {
                    return
                }

                MainThread2.post(DocumentSendTask(share, path))
            }
        })
    }
}
