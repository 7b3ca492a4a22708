/*
 * Wraps a nullable url as a Measurable whose size comes from SearchAdapter.getSuggestType.
 */
package com.vk.dto.discover.tiles

import com.vk.common.base.Measurable
import com.vk.search.adapter.SearchAdapter

class LinkItem(val url: String?) : Measurable() {
    override fun getSize(): Int = SearchAdapter.getSuggestType()
}
