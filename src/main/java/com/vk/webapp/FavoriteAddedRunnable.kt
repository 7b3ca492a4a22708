package com.vk.webapp

import com.vk.core.util.ToastUtils
import sova.x.R

/**
 * A Runnable that shows the added-to-favorites toast from string resources each time it runs.
 */
internal object FavoriteAddedRunnable : Runnable {
    override fun run() {
        ToastUtils.showToast(R.string.vk_apps_service_added_to_favorites)
    }
}
