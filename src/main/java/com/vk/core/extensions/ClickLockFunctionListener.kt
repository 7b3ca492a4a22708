/*
 * Wraps a lambda as a click listener that runs it only when the shared viewExtClickLock's
 * tryLock() returns false.
 */
package com.vk.core.extensions

import android.view.View

/** Слушатель, защищённый блокировкой от повторных кликов */
internal class ClickLockFunctionListener(
        private val callback: (View) -> Unit
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!viewExtClickLock.tryLock()) {
            callback.invoke(v)
        }
    }
}
