/*
 * Acts only on a true uninstall result. It shows a toast, refreshes the menu apps cache and the
 * fragment's app state, then finishes the host activity. A false result is ignored.
 */
package com.vk.webapp

import com.vk.core.util.ToastUtils
import com.vk.menu.MenuAppsCache
import io.reactivex.functions.Consumer
import sova.x.R

class UninstallConsumer(private val fragment: VkUiConnectFragment) : Consumer<Boolean> {
    override fun accept(aBoolean: Boolean) {
        if (aBoolean) {
            ToastUtils.showToast(R.string.vk_apps_uninstalled)
            MenuAppsCache.refreshApps()
            VkUiConnectFragment.refreshAppState(this.fragment)
            this.fragment.activity.finish()
        }
    }
}
