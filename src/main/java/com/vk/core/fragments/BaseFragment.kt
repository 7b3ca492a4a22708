package com.vk.core.fragments

import android.os.Handler
import android.os.Looper
import sova.x.ViewUtils

/**
 * A screen fragment that knows whether it is in the background (paused), can run blocks later on
 * the main thread, and hears when its host shows it again.
 */
open class BaseFragment : HostFragment() {
    private val handler = Handler(Looper.getMainLooper())
    private var inBackground = true

    override fun onResume() {
        super.onResume()
        inBackground = false
    }

    override fun onPause() {
        inBackground = true
        super.onPause()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** True before the first resume and while paused. */
    fun isInBackground(): Boolean = inBackground

    /** The host shows this screen again (a tab chosen again, a screen above it closed). */
    open fun onShown() {}

    /** How far the content starts below the top of the window: the status bar's height. */
    open fun getStatusBarOffset(): Int = ViewUtils.getStatusBarHeight()

    /** Runs the block on the main thread after the delay, unless the fragment is destroyed first. */
    fun postDelayed(action: () -> Unit, delayMs: Long) {
        handler.postDelayed({ action() }, delayMs)
    }
}
