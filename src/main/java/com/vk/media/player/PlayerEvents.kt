/*
 * Fans player events out to registered listeners. PlayerEventDispatcher is itself a PlayerListener
 * bound to the main looper. Progress reaches listeners at once on the calling thread, while every
 * other event is packed into a Message and delivered from handleMessage on the main thread.
 */
package com.vk.media.player

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.Collections
import java.util.HashSet

class PlayerEvents {

	interface PlayerListener {
		fun onStarted(base: PlayerBase)
		fun onStopped(base: PlayerBase)
		fun onSeeked(base: PlayerBase, position: Int)
		fun onProgress(base: PlayerBase, position: Int, duration: Int)
		fun onBuffering(base: PlayerBase, percent: Int)
		fun onCompleted(base: PlayerBase)
		fun onError(base: PlayerBase, code: Int)
		fun onDestroyed(base: PlayerBase)
		fun onSizeChanged(base: PlayerBase, width: Int, height: Int)
	}

	class PlayerEventDispatcher : Handler(Looper.getMainLooper()), PlayerListener {

		/**
		 * A HashSet, so adding a listener twice still yields one callback per event. Iterating a
		 * synchronized set requires holding its lock, which is why the loops below lock it
		 * explicitly.
		 */
		private val listeners = Collections.synchronizedSet(HashSet<PlayerListener>())

		fun addListener(listener: PlayerListener) {
			synchronized(listeners) {
				listeners.add(listener)
			}
		}

		fun removeListener(listener: PlayerListener) {
			synchronized(listeners) {
				listeners.remove(listener)
			}
		}

		// Progress is delivered on the calling thread, the other events go through the main looper
		override fun onProgress(base: PlayerBase, position: Int, duration: Int) {
			// Because it bypasses the message queue, a progress call can reach listeners before
			// events that were posted earlier are handled.
			synchronized(listeners) {
				for (l in listeners) {
					l.onProgress(base, position, duration)
				}
			}
		}

		override fun onStarted(base: PlayerBase) {
			postEvent(base, 0, 0, MSG_START)
		}

		override fun onStopped(base: PlayerBase) {
			postEvent(base, 0, 0, MSG_STOP)
		}

		override fun onSeeked(base: PlayerBase, position: Int) {
			postEvent(base, position, 0, MSG_SEEK)
		}

		override fun onBuffering(base: PlayerBase, percent: Int) {
			postEvent(base, percent, 0, MSG_BUFFERING)
		}

		override fun onCompleted(base: PlayerBase) {
			postEvent(base, 0, 0, MSG_COMPLETE)
		}

		override fun onError(base: PlayerBase, code: Int) {
			postEvent(base, code, 0, MSG_ERROR)
		}

		override fun onSizeChanged(base: PlayerBase, width: Int, height: Int) {
			postEvent(base, width, height, MSG_SIZE)
		}

		override fun onDestroyed(base: PlayerBase) {
			postEvent(base, 0, 0, MSG_DESTROY)
		}

		/**
		 * The what parameter goes into arg1 and id becomes Message.what; for example
		 * onSizeChanged(base, 1280, 720) sends what 8, arg1 1280 and arg2 720.
		 */
		private fun postEvent(base: Any, what: Int, extra: Int, id: Int) {
			obtainMessage(id).apply {
				obj = base
				arg1 = what
				arg2 = extra
			}.sendToTarget()
		}

		override fun handleMessage(msg: Message) {
			val base = msg.obj as PlayerBase ?: return

			// If present, the base's playbackController handles seek and stop messages before any
			// listener runs.
			base.playbackController?.apply {
				when (msg.what) {
					MSG_SEEK -> seek(msg.arg1)
					MSG_STOP -> play()
				}
			}

			synchronized(listeners) {
				listeners.forEach {
					when (msg.what) {
						MSG_START -> it.onStarted(base)
						MSG_STOP -> it.onStopped(base)
						MSG_SEEK -> it.onSeeked(base, msg.arg1)
						MSG_BUFFERING -> it.onBuffering(base, msg.arg1)
						MSG_COMPLETE -> it.onCompleted(base)
						MSG_ERROR -> it.onError(base, msg.arg1)
						MSG_DESTROY -> it.onDestroyed(base)
						MSG_SIZE -> it.onSizeChanged(base, msg.arg1, msg.arg2)
					}
				}
			}
		}

		/**
		 * These message ids only need to be distinct within this handler.
		 */
		companion object {
			private const val MSG_START = 1
			private const val MSG_STOP = 2
			private const val MSG_SEEK = 3
			private const val MSG_BUFFERING = 4
			private const val MSG_COMPLETE = 5
			private const val MSG_ERROR = 6
			private const val MSG_DESTROY = 7
			private const val MSG_SIZE = 8
		}
	}
}
