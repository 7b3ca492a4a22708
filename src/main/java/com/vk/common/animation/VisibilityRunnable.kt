/*
 * Runnable that makes its view VISIBLE when run.
 */
package com.vk.common.animation

import android.view.View

internal class VisibilityRunnable(private val view: View): Runnable {

    override fun run() {
        view.visibility = View.VISIBLE
    }

}
