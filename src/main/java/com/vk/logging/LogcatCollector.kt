/*
 * Copies the device's logcat main and system buffers into two files named from a prefix. start2()
 * recreates both files, writes device info at the head of the main file, clears backups and then
 * runs flushTask on its own single-thread executor. Each flushTask pass waits, dumps the recent
 * lines of each buffer into a StringBuilder and appends them to a file that is still under its
 * size limit. It then clears logcat and queues itself again.
 */
package com.vk.logging

import com.vk.logging.FileUtils.FileBackup
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LogcatCollector(prefix: String) {

    companion object {

        /**
         * There is a 4000 ms pause between passes and 5000 trailing lines per dump. 131072 serves
         * both as the reader buffer size and as the builder capacity, and each file stops growing
         * once it reaches 2097152 bytes.
         */
        private const val waitMs = 1000 * 4
        private const val tailLines = 5000
        private const val bufferSize = 1024 * 128
        private const val maxFileSize = 1024 * 1024 * 2

        private const val mainBufferName = "main"
        private const val systemBufferName = "system"

        private fun dumpLogcat(stringBuilder: StringBuilder?, bufferName: String) {
            // With a null builder the output goes to a throwaway one. A newline separates this
            // dump from earlier text.
            val logs: StringBuilder? = stringBuilder ?: StringBuilder()
            logs?.append("\n")
            val cmd = arrayOf(
                "logcat",
                "-t",
                tailLines.toString(),
                "-b",
                bufferName,
                "-v",
                "time",
                "brief"
            )
            runLogcat(logs, cmd)
        }

        /**
         * The order matters: system is at index 0 and main at index 1, which start2() relies on.
         * For a base name P the files are P-main.log and P-system.log.
         */
        fun listLogFiles(baseName: String): ArrayList<File> {
            val main = File(buildName(baseName, mainBufferName))
            val system = File(buildName(baseName, systemBufferName))
            val files = ArrayList<File>()

            files.add(File(system.toURI()))
            files.add(File(main.toURI()))

            return files
        }

        /**
         * Returns without starting anything for a null or empty command. Error output is merged
         * into the stream being read, and reading runs to the end of the stream, so the call
         * blocks until logcat closes its output.
         */
        fun runLogcat(logs: StringBuilder?, cmd: Array<String>?) {
            if (cmd.isNullOrEmpty()) return

            var logcat: Process? = null
            var reader: BufferedReader? = null
            var line: String?

            try {
                logcat = ProcessBuilder()
                    .command(*cmd)
                    .redirectErrorStream(true)
                    .start()

                reader = BufferedReader(InputStreamReader(logcat.inputStream), bufferSize)

                line = reader.readLine()
                while (line != null) {
                    logs!!.append(line)
                    logs.append("\n")
                    line = reader.readLine()
                }

            } catch (ignored: Exception) {
            } finally {
                // The process is destroyed and the reader closed whether reading finished or
                // failed, and any failure is swallowed.
                logcat?.destroy()
                try {
                    reader?.close()
                } catch (ignored: Exception) {
                }
            }
        }

        private fun buildName(prefix: String, suffix: String): String =
            prefix + "-" + suffix + ".log"
    }

    private val lock = Object()
    private var mainFile: File? = null
    private var systemFile: File? = null
    private val mainText = StringBuilder(bufferSize)
    private val systemText = StringBuilder(bufferSize)
    private val logFile = FileBackup(prefix)
    private var executor: ExecutorService? = null
    private var started = false

    fun start2() {
        // Without a base name there are no files and no collection thread.
        if (logFile.isBaseNameEmpty()) return

        val files = listLogFiles(logFile.getBaseName()!!)
        mainFile = files[1]
        systemFile = files[0]

        started = true

        executor = Executors.newSingleThreadExecutor()
        executor?.execute {
            // If either file cannot be recreated, nothing is written and no flush loop starts.
            if (FileUtils.recreateFile(mainFile) && FileUtils.recreateFile(systemFile)) {
                flushMain()
                logFile.clearBackups()
                executor?.execute(flushTask)
            }
        }
    }

    private fun flushMain() {
        FileUtils.appendText(FileLogger.buildDeviceInfo(), mainFile)
        mainText.setLength(0)
    }

    private val flushTask: Runnable = object : Runnable { override fun run() {
        try {
            synchronized(lock) {

                // The wait also serves as the delay between passes.
                lock.wait(waitMs.toLong())
                // A file at or over 2 MiB is skipped. Once both files are, the task is not queued
                // again and collection ends.
                val appendMain = mainFile!!.length() < maxFileSize
                val appendSystem = systemFile!!.length() < maxFileSize

                if (appendMain) {
                    dumpLogcat(mainText, mainBufferName)
                    FileUtils.appendText(mainText, mainFile)
                }

                if (appendSystem) {
                    dumpLogcat(systemText, systemBufferName)
                    FileUtils.appendText(systemText, systemFile)
                }

                if ((appendMain || appendSystem) && started) {
                    // Clearing logcat's buffers here means the next pass dumps only lines logged
                    // since then, rather than repeating the same 5000.
                    runLogcat(null, arrayOf("logcat", "-c"))

                    //clear collected text
                    mainText.setLength(0)
                    systemText.setLength(0)

                    // The task requeues itself on the same executor, giving a pass roughly every 4
                    // seconds plus the dump time. An exception skips this step and ends the loop.
                    executor?.execute(this)
                }
            }
        } catch (ignored: Exception) {
        }
    }
    }
}
