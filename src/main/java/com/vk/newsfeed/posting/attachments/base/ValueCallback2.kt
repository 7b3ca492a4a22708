/*
 * Single-method callback that receives one value through accept.
 */
package com.vk.newsfeed.posting.attachments.base

interface ValueCallback2<T> {
    fun accept(value: T)
}
