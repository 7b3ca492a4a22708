/*
 * Callbacks from the author rows; AuthorsAdapter calls onAuthorSelected when a row is clicked.
 */
package com.vk.newsfeed.posting.viewpresenter.header

import com.vk.sharing.target.Target

interface OnAuthorSelectListener {
    fun onAuthorSelected(target: Target)
    fun onSenderLayoutClick()
}
