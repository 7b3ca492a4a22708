/*
 * Runnable that calls onStop on the player's surface listener, if one is set.
 */
package com.vk.video.view

import com.vk.media.player.PlayerBase

class PlayerRestartTask(private val player: PlayerBase) : Runnable {
    override fun run() {
        player.getSurfaceListener()?.onStop()
    }
}
