/*
 * Click listener that runs action only when the shared click lock's tryLock returns false, and
 * otherwise ignores the click.
 */
package com.vk.extensions

import android.view.View

class GuardedClickListener(private val action: (View) -> Unit) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!getClickLock().tryLock()) {
            action(v)
        }
    }
}
