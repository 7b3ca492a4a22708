/*
 * Long-click counterpart of GuardedClickListener. When the shared lock's tryLock returns true,
 * action is skipped and true is still returned, which consumes the long click.
 */
package com.vk.extensions

import android.view.View

class GuardedLongClickListener(private val action: (View) -> Boolean) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        return if (!getClickLock().tryLock()) {
            action(v)
        } else {
            true
        }
    }
}
