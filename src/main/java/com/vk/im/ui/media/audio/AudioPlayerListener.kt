package com.vk.im.ui.media.audio

/**
 * The changed player is passed in, so a handler can query it directly, e.g. getCurrentTrack().
 */
interface AudioPlayerListener {

    /**
     * Плеер изменился.
     *
     * @param player плеер
     */
    fun onPlayerChanged(player: AudioPlayer)
}
