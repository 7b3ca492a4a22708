package com.vk.video.menu.sheet

/**
 * Hears a menu sheet over the player open (started) and close (finished), by the sheet's key; the
 * player pauses while a sheet is up.
 */
interface SheetListener {
    fun onLoadingStarted(key: String)
    fun onLoadingFinished(key: String)
}
