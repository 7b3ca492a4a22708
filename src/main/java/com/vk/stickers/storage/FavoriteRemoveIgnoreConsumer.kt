/*
 * Success consumer for the remove-favorite request that discards the result.
 */
package com.vk.stickers.storage

import io.reactivex.functions.Consumer

object FavoriteRemoveIgnoreConsumer : Consumer<Any?> {
    override fun accept(result: Any?) {
    }
}
