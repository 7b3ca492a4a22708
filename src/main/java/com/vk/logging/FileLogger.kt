/*
 * Writes app log text to files under a logs directory and hands logs from earlier runs to a
 * callback for archiving. The companion keeps the paths and the callback set by start(logsDir,
 * userAgent, cb), so start must run before any path is built or any sink opens. send() posts a
 * LogSendTask through that callback, and the task builds an archive through FileBackup and reports
 * its path. Each FileLogger instance picks a sink when it is constructed: SingleFileSink appends
 * to one VK.log file, while RotatingSink cycles through four chunk files. Each sink queues every
 * write on its own single-thread executor, so writes land in call order.
 */
package com.vk.logging

import android.os.Build
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.charset.Charset
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import com.vk.logging.FileUtils.FileBackup
import sova.app.utils.L

class FileLogger @JvmOverloads constructor(val rotating: Boolean = false) {

    companion object {

        private var logsDir = ""
        private var logPrefix = ""
        private var userAgent = ""

        private var callback: L.LogSink? = null

        private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        fun start(
            logsDir: File?,
            userAgent: String,
            cb: L.LogSink?
        ) {
            // Without a callback or a directory nothing is stored, so the paths stay unset and no
            // earlier logs are sent.
            if (cb == null || logsDir == null) return

            callback = cb
            Companion.userAgent = userAgent
            // For a directory D, logsDir becomes D/logs and logPrefix becomes D/logs/VK.log, and
            // the chunk paths and collector file names are built from these.
            Companion.logsDir = logsDir.absolutePath + File.separator + "logs"
            logPrefix = Companion.logsDir + File.separator + "VK.log"

            // Picks up the main and system logcat files left from the previous run and sends them
            // without removing an existing archive first.
            val files = LogcatCollector.listLogFiles(logPrefix)
            send(files, false)
        }

        private class LogSendTask(private val removeZipFirst: Boolean, private val files: ArrayList<File>) :
            Runnable {
            /**
             * If loadArchive() reports true, no new archive is built and no path is reported.
             * Otherwise the files are archived, and the path from prepareBackup() is reported only
             * when archiving succeeds.
             */
            override fun run() {
                val archive = FileBackup(logPrefix)
                if (removeZipFirst) archive.removeZip()

                val fullArchivePath = if (archive.loadArchive()) null
                                      else if (archive.archiveFiles(files)) archive.prepareBackup() else null

                callback?.write(fullArchivePath ?: "", removeZipFirst)
            }

        }

        /**
         * Does nothing when start() has not stored a callback, and the callback decides where and
         * when the task runs.
         */
        fun send(files: ArrayList<File>, removeZipFirst:Boolean) {
            callback?.post(LogSendTask(removeZipFirst, files), removeZipFirst)
        }

        /**
         * Always returns four chunk files, chunk.0.log to chunk.3.log in the logs directory,
         * matching the four indexes that RotatingSink cycles through.
         */
        fun listChunks(): ArrayList<File> {
            val chunks = ArrayList<File>()
            for (i in 0..3) {
                chunks.add(File(chunkPath(i)))
            }

            return chunks
        }

        /**
         * Writes one KEY:value line per field, each ending in a newline, and is written at the
         * head of a fresh log file.
         */
        fun buildDeviceInfo(): StringBuilder {
            return StringBuilder()
                .append("USER_AGENT:").append(userAgent).append("\n")
                .append("VERSION_CODENAME:").append(Build.VERSION.CODENAME).append("\n")
                .append("SDK CODE:").append(Build.VERSION.SDK_INT)
                .append('\n')
                .append("MANUFACTURER:").append(Build.MANUFACTURER).append("\n")
                .append("MODEL:").append(Build.MODEL).append("\n")
                .append("BOARD:").append(Build.BOARD).append("\n")
                .append("BRAND:").append(Build.BRAND).append("\n")
                .append("DEVICE:").append(Build.DEVICE).append("\n")
                .append("HARDWARE:").append(Build.HARDWARE).append("\n")
                .append("DISPLAY:").append(Build.DISPLAY).append("\n")
        }

        fun chunkPath(idx: Int) = logsDir + File.separator + "chunk.$idx.log"
    }

    /**
     * The sink is fixed for the instance's lifetime by the constructor flag.
     */
    val sink: LogSink = if (rotating) RotatingSink() else SingleFileSink()
    private var collector: LogcatCollector? = null

    fun hasCollector()= collector != null

    fun start() {
        if (hasCollector()) return

        // Rotating mode starts a fresh VK.log headed by device info, sends the chunk files from
        // the earlier run with removeZipFirst set to true, and then resets the sink.
        if (rotating) {
            val chunks = listChunks()
            val current = File(logPrefix)
            if(FileUtils.createFile(current)) {
                FileUtils.appendText(buildDeviceInfo(), current)
                chunks.add(current)
            }
            send(listChunks(), true)
            // Closes and drops the open chunk streams on the sink's executor, so the chunks are
            // reopened on the next open().
            sink.reset()
        } else {
            // Non-rotating mode hands logcat collection to a LogcatCollector that writes files
            // named from logPrefix.
            collector = LogcatCollector(logPrefix)
            collector?.start2()
        }
    }


    abstract class LogSink {

        /**
         * One thread per sink keeps queued writes in submission order.
         */
        protected val executor = Executors.newSingleThreadExecutor()

        /**
         * The stream is captured at this call, not when the task runs.
         */
        protected fun writeAsync(stream: OutputStream?, content: String) {
            executor.execute(WriteTask(stream, content))
        }

        open fun reset() {}

        abstract fun write(content: String)

        @Throws(FileNotFoundException::class)
        abstract fun open(): Boolean

        protected class WriteTask(private val stream: OutputStream?, private val string: String) : Runnable {
            /**
             * A null stream writes nothing, and any failure in write or flush is dropped, so a
             * lost write never reaches the caller.
             */
            override fun run() {
                try {
                    stream?.run {
                        write(string.toByteArray(Charset.forName("UTF-8")))
                    }
                    stream?.flush()
                } catch (e: Exception) {
                }
            }
        }
    }

    private class SingleFileSink : LogSink() {

        private var stream: FileOutputStream? = null

        @Throws(FileNotFoundException::class)
        override fun open(): Boolean {
            // Only the first successful call sets things up, and later calls just report the
            // existing stream.
            if(stream == null) {
                //remove chunk files left from rotating mode
                listChunks().map { FileUtils.deleteRecursive(it) }
                val file = File(logPrefix)
                // A file left by an earlier run is replaced; if it cannot be created the stream stays
                // null and open() returns false.
                if (FileUtils.recreateFile(file)) stream = FileOutputStream(file)
            }

            return stream != null
        }

        override fun write(content: String) {
            // Before a successful open() the stream is null, and the text is dropped.
            writeAsync(stream, content)
        }
    }

    private class RotatingSink : LogSink() {

        private var chunkIndex = 0
        private val chunks = ArrayList<LogChunk>()
        /**
         * One shared Runnable is queued ahead of every write.
         */
        private val rotateCheck = Runnable { rotate() }

        override fun open(): Boolean {
            // Returns true at once, and the chunks exist only after the queued initChunks runs.
            // Writes queued later still see them because the executor runs tasks in order.
            executor.execute { initChunks() }
            return true
        }

        override fun write(content: String) {
            // The size check runs on the executor ahead of this write, and the stream for this
            // write is taken on the executor after it.
            executor.execute(rotateCheck)
            // getOrNull drops the write while chunks is empty, for example before open() or after
            // reset().
            executor.execute { WriteTask(chunks.getOrNull(chunkIndex)?.stream, content).run() }
        }

        override fun reset() {
            // Runs on the executor so that it cannot close a stream while a queued write is still
            // using it.
            executor.execute {
                chunks.forEach {
                    try {
                        it.stream.close()
                    } catch (e: Exception) {
                    }
                }
                chunks.clear()
            }
        }

        private fun initChunks() {
            // Skipped when chunks already exist, so repeated open() calls keep the current index.
            if (chunks.isEmpty()) {
                // continue with the last chunk that is neither empty nor full
                var emptyIdx = 0
                for (i in 0..3) {
                    val chunk = LogChunk(i)
                    chunks.add(chunk)
                    // With chunk 0 full, chunk 1 at 1 MB and chunks 2 and 3 empty, the index ends
                    // at 1. If no chunk is partly filled, it stays at 0.
                    if (!chunk.isEmpty() && !chunk.isFull()) emptyIdx = i
                }
                chunkIndex = emptyIdx
            }
        }

        private fun rotate() {
            // For example, when chunk 3 passes 4 MiB the index wraps to 0, and chunk 0, the
            // oldest, is truncated before the next write. This keeps the log at about four chunks
            // at most.
            if (chunks.isNotEmpty() && chunks[chunkIndex].isFull()) {
                chunkIndex++
                chunkIndex %= 4

                chunks[chunkIndex].rotate()
            }
        }

        private class LogChunk(idx: Int) {
            private val file: File
            var stream: FileOutputStream
                private set

            init {
                file = File(chunkPath(idx))
                FileUtils.createFile(file)
                // Opened in append mode so a chunk from an earlier run keeps its content.
                stream = FileOutputStream(file, true)
            }

            fun isEmpty(): Boolean {
                return file.length() == 0L
            }

            fun isFull(): Boolean {
                // 4 * 1024 * 1024 is 4194304 bytes, and a chunk counts as full only when it
                // exceeds that, not when it reaches it. The size is read from disk, which matches
                // the written text because WriteTask flushes after each write.
                return file.length() > 1024 * 1024 * 4
            }

            fun rotate() {
                // An empty chunk is reused as it is. Otherwise the old stream is closed, the file
                // is recreated, and the new stream starts at zero length.
                if (file.length() > 0) {
                    try {
                        stream.close()
                    } catch (e: Exception) {
                    }
                    FileUtils.recreateFile(file)
                    stream = FileOutputStream(file)
                }
            }

        }

    }
}
