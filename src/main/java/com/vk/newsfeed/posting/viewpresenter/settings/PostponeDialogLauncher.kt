/*
 * Opens the postpone date picker; a null date means none is set yet.
 */
package com.vk.newsfeed.posting.viewpresenter.settings

import java.util.Date

interface PostponeDialogLauncher {
    companion object

    fun showPostponeDialog(date: Date?)
}
