/*
 * Contract for objects that can reset their contents through clear.
 */
package com.vk.newsfeed.posting.attachments.base

interface Clearable {
    fun clear()
}
