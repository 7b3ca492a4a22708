/*
 * Supplies the URL to preload for a list position, or null for none.
 */
package com.vk.articles.webcache

interface PreloadUrlSource {
    fun getUrlAt(position: Int): String?
}
