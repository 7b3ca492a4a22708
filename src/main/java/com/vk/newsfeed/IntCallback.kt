/*
 * Callback that receives a single integer position through onPosition.
 */
package com.vk.newsfeed

interface IntCallback {
    fun onPosition(position: Int)
}
