/*
 * Forwards playback commands to an optional PlayerControl; while none is set, each forwarding call
 * does nothing and returns null.
 */
package com.vk.media.player

class PlayerController {
	private var control: PlayerControl? = null

	fun setControl(control: PlayerControl?) {
		this.control = control
	}

	fun play() = control?.play()

	fun pause() = control?.pause()

	private fun setPaused(paused: Boolean) = control?.setPaused(paused)

	fun seek(position: Int) = control?.seek(position)

	/**
	 * Marks the control paused before pausing it; resume only clears the flag and does not call
	 * play.
	 */
	fun stop() {
		setPaused(true)
		pause()
	}

	fun resume() {
		setPaused(false)
	}

	interface PlayerControl {
		fun play()
		fun pause()
		fun seek(position: Int)
		fun setPaused(paused: Boolean)
	}

}
