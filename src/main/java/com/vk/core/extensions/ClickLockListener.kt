/*
 * Wraps another OnClickListener and forwards each click to it only when the shared
 * viewExtClickLock's tryLock() returns false.
 */
package com.vk.core.extensions

import android.view.View

/** Слушатель, защищённый блокировкой от повторных кликов */
internal class ClickLockListener(
        private val listener: View.OnClickListener
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!viewExtClickLock.tryLock()) {
            listener.onClick(v)
        }
    }
}
