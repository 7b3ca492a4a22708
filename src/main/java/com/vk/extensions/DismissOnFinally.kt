/*
 * Runnable that calls dismissProgress; withProgressDialog posts it from doFinally.
 */
package com.vk.extensions

object DismissOnFinally : Runnable {
    override fun run() = dismissProgress()
}
