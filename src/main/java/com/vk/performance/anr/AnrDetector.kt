package com.vk.performance.anr

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.ConditionVariable
import android.os.Debug
import android.os.Handler
import android.os.Looper
import com.vk.performance.MonitorTask
import com.vk.performance.ThrowableUtils
import com.vk.performance.memory.MemoryLogger
import java.util.concurrent.atomic.AtomicLong

class AnrDetector(private val listener: Listener) {

    @Volatile
    private var paused: Boolean = false

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Creates instances of [MonitorTask] as individual monitors.
     *
     * @param context The context of the running application.
     */
    fun createMonitors(context: Context): ArrayList<MonitorTask> {
        val monitors = ArrayList<MonitorTask>()
        // With a debugger attached no monitors are made, since breakpoints halt the main thread
        // and would look like ANRs.
        if (Debug.isDebuggerConnected()) return monitors
        monitors += MemoryLogTask(context)

        if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            // The 400 ms watchdog runs only in debuggable builds; the 5000 ms memory task runs in
            // all builds.
            monitors += WatchdogTask(timeoutMs = 400)
        }
        // Wraps whatever default handler is installed at this moment.
        Thread.setDefaultUncaughtExceptionHandler(ChainedExceptionHandler())
        return monitors
    }

    fun resume() {
        paused = false
    }

    fun pause() {
        paused = true
    }

    /**
     * Also a watchdog with a 5 s timeout; each loop logs memory, which MemoryLogger limits to once
     * per 30 s.
     */
    private inner class MemoryLogTask(context: Context) : WatchdogTask(5000) {
        private val memoryLogger = MemoryLogger(context)

        override fun tick() {
            memoryLogger.logMemoryInfo()
        }
    }

    private open inner class WatchdogTask(private val timeoutMs: Long) : MonitorTask(), Runnable {

        private val heartbeat = AtomicLong(0)
        private val gate = ConditionVariable()

        override fun run() {
            if (!paused) {
                // Runs on the main thread when the post is handled; a changed heartbeat shows the
                // main thread is responsive.
                heartbeat.set(heartbeat.incrementAndGet() % Long.MAX_VALUE)
            }
        }

        override fun start() {
            // A non-zero heartbeat marks a running loop; stop() resets it to 0.
            if (heartbeat.get() > 0 || paused) {
                // already started or paused
                return
            }
            // Closed so block() waits the full timeout; stop() opens it to wake the loop at once.
            gate.close()
            heartbeat.incrementAndGet()
            executor.execute {
                while (heartbeat.get() > 0 && !paused && !Debug.isDebuggerConnected()) {
                    tick()
                    val beat = heartbeat.get()
                    handler.post(this)
                    gate.block(timeoutMs)
                    // An unchanged heartbeat means the main thread did not run the post within
                    // timeoutMs.
                    if (!paused && beat == heartbeat.get()) {
                        captureAnr()?.let {
                            listener.onAnr(timeoutMs, it)
                        }
                    }
                }
                heartbeat.set(0)
            }
        }

        override fun stop() {
            gate.open()
            handler.removeCallbacks(this)
            heartbeat.set(0)
        }
    }

    /**
     * An uncaughtExceptionHandler that pauses the ANR detection and then passes the exception
     * on to the previously installed handler, so that no existing implementation is replaced.
     */
    private inner class ChainedExceptionHandler : Thread.UncaughtExceptionHandler {

        /**
         * Read when this handler is built, before it replaces the default in createMonitors.
         */
        private val previousHandler = Thread.getDefaultUncaughtExceptionHandler()

        override fun uncaughtException(thread: Thread, e: Throwable) {
            // Pausing first keeps a crashing main thread from also being reported as an ANR.
            pause()

            previousHandler?.uncaughtException(thread, e)
        }
    }

    interface Listener {

        /**
         * Will be invoked when an ANR is detected.
         *
         * @param ms The amount of time that the main thread should be unresponsive in order to trigger
         * an ANR.
         * @param throwable The exception that describes the ANR. It contains the stack trace of the
         * main thread and, as its causes, the stack traces of all threads.
         */
        fun onAnr(ms: Long, throwable: Throwable)
    }

    companion object {

        /**
         * The main thread's stack becomes the exception's own trace; every thread, main included,
         * is appended to the cause chain. On any exception, the partly built result is returned.
         */
        private fun captureAnr(): AnrException? {
            var anrException: AnrException? = null
            try {
                val mainThread = Looper.getMainLooper().thread
                val stackTraces = Thread.getAllStackTraces()
                anrException = AnrException().apply {
                    stackTrace = mainThread.stackTrace
                }
                for ((thread, stackTrace) in stackTraces) {
                    val temp = Throwable("${thread.name} (state=${thread.state})")
                    temp.stackTrace = stackTrace

                    ThrowableUtils.attachCause(anrException, temp)
                }
            } catch (ignored: Exception) {
            }
            return anrException
        }
    }
}
