/*
 * Runnable that calls dismissProgress; withProgressDialog posts it when the stream errors.
 */
package com.vk.extensions

object DismissOnError : Runnable {
    override fun run() = dismissProgress()
}
