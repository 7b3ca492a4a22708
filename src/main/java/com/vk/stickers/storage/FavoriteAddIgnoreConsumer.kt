/*
 * Success consumer for the add-favorite request that discards the result.
 */
package com.vk.stickers.storage

import io.reactivex.functions.Consumer

object FavoriteAddIgnoreConsumer : Consumer<Any?> {
    override fun accept(result: Any?) {
    }
}
