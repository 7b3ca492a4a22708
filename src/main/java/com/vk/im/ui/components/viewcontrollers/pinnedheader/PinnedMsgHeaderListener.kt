package com.vk.im.ui.components.viewcontrollers.pinnedheader

import android.support.annotation.UiThread

/**
 * Called from the toolbar navigation click on the UI thread.
 */
@UiThread
interface PinnedMsgHeaderListener {
    /**
     * Клик по кнопке навигации в тулбаре
     */
    fun onNavigationClick()
}
