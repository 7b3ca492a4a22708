/*
 * Callback contract for link opening: success, failure and a completion signal.
 */
package com.vk.common.links

interface LinkListener {
    fun onSuccess()
    fun onError(error: Throwable)
    fun onFinish()
}
