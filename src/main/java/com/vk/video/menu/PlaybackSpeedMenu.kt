/*
 * Builds a seven-item speed picker from 0.25x to 2x, slowest first, all in the blue tint. Only the
 * entry equal to the current speed gets a checkmark.
 */
package com.vk.video.menu

import sova.x.R

class PlaybackSpeedMenu(speed: Float) : VideoActionSheet.Builder() {
    
    init {
        addAction(R.id.video_playback_speed_025, getSpeedIcon(speed, 0.25f), R.color.accent_blue, R.string.video_playback_speed_025)
        addAction(R.id.video_playback_speed_050, getSpeedIcon(speed, 0.5f), R.color.accent_blue, R.string.video_playback_speed_050)
        addAction(R.id.video_playback_speed_075, getSpeedIcon(speed, 0.75f), R.color.accent_blue, R.string.video_playback_speed_075)
        addAction(R.id.video_playback_speed_normal, getSpeedIcon(speed, 1.0f), R.color.accent_blue, R.string.video_playback_speed_normal)
        addAction(R.id.video_playback_speed_125, getSpeedIcon(speed, 1.25f), R.color.accent_blue, R.string.video_playback_speed_125)
        addAction(R.id.video_playback_speed_150, getSpeedIcon(speed, 1.5f), R.color.accent_blue, R.string.video_playback_speed_150)
        addAction(R.id.video_playback_speed_200, getSpeedIcon(speed, 2.0f), R.color.accent_blue, R.string.video_playback_speed_200)
    }
    
    // Checkmark for the currently selected speed, no icon otherwise
    private fun getSpeedIcon(currentSpeed: Float, speed: Float): Int {
        // The match is exact float equality. 1.0f marks normal, but 1.1f marks nothing and every
        // entry gets -1.
        return if (currentSpeed == speed) R.drawable.ic_done_24 else -1
    }
}
