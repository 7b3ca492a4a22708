/*
 * Contract for receiving onDestroy and onUnbind lifecycle notifications.
 */
package com.vk.newsfeed.posting.attachments.base

interface Lifecycle {
    fun onDestroy()
    fun onUnbind()
}
