/*
 * Handles a failed request by its type. An APIException with code -1 shows the network error
 * toast, and any other API error refreshes the menu apps cache. Any other throwable only prints
 * its stack trace.
 */
package com.vk.webapp

import com.vk.core.util.ToastUtils
import com.vk.menu.MenuAppsCache
import io.reactivex.functions.Consumer
import sova.x.R
import sova.api.APIException

internal object NetworkErrorConsumer : Consumer<Throwable> {
    override fun accept(throwable: Throwable) {
        if (throwable is APIException) {
            if (throwable.code == -1) {
                ToastUtils.showToast(R.string.common_network_error)
            } else {
                MenuAppsCache.refreshApps()
            }
        } else {
            throwable.printStackTrace()
        }
    }
}
