/*
 * Declares read access and setters for the Facebook, Twitter and ad checked flags of posting
 * settings.
 */
package com.vk.newsfeed.posting.settings

interface PostingSettingsState {
    val isFacebookChecked: Boolean
    val isTwitterChecked: Boolean
    val isAdChecked: Boolean
    fun setFacebookChecked(checked: Boolean)
    fun setTwitterChecked(checked: Boolean)
    fun setAdChecked(checked: Boolean)
}
