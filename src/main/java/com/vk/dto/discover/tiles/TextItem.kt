/*
 * Wraps nullable text as a Measurable sized by SearchAdapter.getLinkType.
 */
package com.vk.dto.discover.tiles

import com.vk.common.base.Measurable
import com.vk.search.adapter.SearchAdapter

class TextItem(val text: String?) : Measurable() {
    override fun getSize(): Int = SearchAdapter.getLinkType()
}
