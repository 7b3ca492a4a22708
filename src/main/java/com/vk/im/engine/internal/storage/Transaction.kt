/*
 * Call begin, markSuccessful only on success, then always end.
 */
package com.vk.im.engine.internal.storage

interface Transaction {
    fun begin()

    fun markSuccessful()

    fun end()
}
