/*
 * Callbacks from suggest views for a tap on the suggest and for a tap on its close control.
 */
package com.vk.newsfeed.holders

import com.vk.dto.newsfeed.SituationalSuggest

interface SituationalSuggestListener {
    fun onSuggestClick(suggest: SituationalSuggest?)
    fun onSuggestClose(suggest: SituationalSuggest?)
}
