/*
 * Single-method callback that receives one object through accept.
 */
package com.vk.newsfeed.posting.attachments.base

interface ItemCallback<T> {
    fun accept(setObj: T)
}
