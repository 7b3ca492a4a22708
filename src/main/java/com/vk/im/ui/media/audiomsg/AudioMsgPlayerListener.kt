/*
 * Observer interface; each callback passes the player itself so listeners can read its current
 * state.
 */
package com.vk.im.ui.media.audiomsg

interface AudioMsgPlayerListener {

    fun onPlayerUpdated(player: AudioMsgPlayer)
}
