/*
 * Declares a frame source that can report readiness and be released, plus two recording helpers.
 * BitmapConverter pulls a Bitmap from an overridable getBitmap, copies its pixels into an int
 * buffer, writes a width and height header into a direct buffer and passes both to
 * ColorConverter.argbToYuv. RecordConfig keeps recording files, bitrates and flags, and asks its
 * converter about alpha.
 */
package com.vk.media

import android.graphics.Bitmap
import com.vk.media.encoding.FileTranscoder
import com.vk.media.frame.ColorConverter
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.IntBuffer

interface FrameSource {

    fun isReady(): Boolean

    fun release()

    /**
     * Supplies a [Bitmap] and packs its pixels into a direct buffer
     * that starts with the width and height.
     */
    open class BitmapConverter {
        // Both buffers are created on the first toByteBuffer call that has a bitmap, sized from
        // that bitmap, and kept for later calls; the header is written only at that point.
        private var pixelBuffer: IntBuffer? = null
        private var outputBuffer: ByteBuffer? = null
        private val headerBuffer = ByteBuffer.allocate(8)

        // Returns null here, so toByteBuffer on a plain BitmapConverter returns null; subclasses
        // supply the bitmap.
        open fun getBitmap(): Bitmap? {
            return null
        }

        open fun hasAlpha(): Boolean {
            return false
        }

        open fun isFlipped(): Boolean {
            return false
        }

        // Returns the same direct buffer on every call, so the next call overwrites its contents.
        // For a 720x1280 bitmap, length is 921600 and the buffer holds 921600 * 4 + 8 = 3686408
        // bytes.
        fun toByteBuffer(): ByteBuffer? {
            val bitmap = getBitmap() ?: return null
            val w = bitmap.width
            val h = bitmap.height
            val length = w * h
            if (pixelBuffer == null || outputBuffer == null) {
                pixelBuffer = IntBuffer.allocate(length)
                // 8 extra bytes hold the little-endian width and height header
                outputBuffer = ByteBuffer.allocateDirect(length * 4 + 8)
                headerBuffer.order(ByteOrder.LITTLE_ENDIAN)
                headerBuffer.putInt(w)
                headerBuffer.putInt(h)
            }
            outputBuffer!!.rewind()
            pixelBuffer!!.rewind()
            // getPixels fills the array row by row with stride w, one ARGB int per pixel.
            bitmap.getPixels(pixelBuffer!!.array(), 0, w, 0, 0, w, h)
            // The header goes in first, so the buffer position is 8 when ColorConverter.argbToYuv
            // runs.
            outputBuffer!!.put(headerBuffer.array())
            ColorConverter.argbToYuv(pixelBuffer!!, w, h, outputBuffer!!)
            return outputBuffer
        }
    }

    class RecordConfig(val listener: FileTranscoder.ProgressListener?) {
        var outputFile: File? = null
            private set
        var tempFile: File? = null
            private set
        var audioBitrate = 128000
            private set
        val videoBitrate = 2260000
        var frameRate = 0
        var paused = false
        var converter = BitmapConverter()
        var aspectRatio = .5625f
        val zoom = 1f
        val volume = 0f
        val maxDuration: Int = 0
        val snapshotFile: File? = null

        /**
         * True if the converter reports alpha, a snapshot file is set, the audio bitrate is zero
         * or less, or recording is paused; calling disableAudio therefore also makes it true.
         */
        val isRecordingDisabled: Boolean
            get() = converter.hasAlpha()
                || snapshotFile != null || audioBitrate <= 0
                || paused

        fun disableAudio() {
            audioBitrate = 0
        }

        /**
         * Output and temp files can only be set together through this method, since both setters
         * are private.
         */
        fun setOutputFiles(output: File?, temp: File?) {
            this.outputFile = output
            this.tempFile = temp
        }
    }

}
