/*
 * Wraps a SurfaceTexture bound to a GL texture id, so frames from a producer can be latched into
 * that texture. The frame-available callback sets a pending flag under lock and passes the current
 * timestamp to frameListener. updateTexture, run where the GL context is current, latches the
 * image only when that flag is set, and can copy the transform matrix out. createTexture must come
 * first. After release, the callback is detached and updates do nothing until createTexture runs
 * again.
 */
package com.vk.media.render

import android.graphics.SurfaceTexture
import android.util.Log
import com.vk.media.gles.EglBase

class FrameTexture {
    private var texture: TextureSurface? = null
    private var frameAvailable = false
    var frameListener: FrameListener? = null
    var textureId = 0 ; private set
    private val lock = Any()

    /**
     * Reads 0 when no texture exists, for example before createTexture or after release.
     */
    val timestamp: Long
        get() = texture?.let { it -> it.timestamp } ?: 0L

    val surfaceTexture: SurfaceTexture? get() = texture

    interface FrameListener {
        fun onFrame(timestamp : Long)
    }

    fun createTexture(textureId: Int) {
        this.textureId = textureId
        texture = TextureSurface(textureId)
        texture?.setOnFrameAvailableListener { surfaceTexture ->
            synchronized(lock) {
                // Drops callbacks that arrive after release has nulled texture. The listener runs
                // while lock is held, so it blocks updateTexture and release on other threads
                // until it returns.
                if (texture != null) {
                    frameAvailable = true
                    frameListener?.onFrame(timestamp)
                }
            }
        }
    }

    fun updateTexture(transform : FloatArray?) {
        synchronized(lock) {
            try {
                if (frameAvailable) {
                    // Also holds EglBase.lock around the GL latch, so other code holding that lock
                    // cannot use GL at the same time.
                    synchronized(EglBase.lock) {
                        texture?.let{ it -> it.updateTexImage()}
                    }

                    if (transform != null) texture?.let { it -> it.getTransformMatrix(transform) }
                }

                // If updateTexImage throws, this line is skipped and the flag stays set, so the
                // next call tries the latch again.
                frameAvailable = false
            }
            catch (t : Throwable){
                Log.e(TAG, "can't update texture" + t)
            }
        }
    }

    fun release() {
        synchronized(lock) {
            texture?.setOnFrameAvailableListener(null)
            texture?.release()
            texture = null
            frameAvailable = false
        }
    }

    internal inner class TextureSurface(textureId: Int) : SurfaceTexture(textureId) {

        @Throws(Throwable::class)
        override fun finalize() {
            super.finalize()
        }
    }

    companion object {
        private val TAG = "a"
    }

}
