/*
 * Runnable that calls dismissProgress; withProgressDialog posts it from doAfterTerminate.
 */
package com.vk.extensions

object DismissAfterTerminate : Runnable {
    override fun run() = dismissProgress()
}
