/*
 * Keeps a long poll connection open and hands each VoIP event it receives to
 * VoipWrapper.readVoipMsg. start posts a request for the poll key, server and ts. When that
 * request succeeds, on an io thread, the values are stored and a blocking loop begins that polls
 * and moves ts forward. A failed credential request is retried after retryDelayMs. An exception
 * inside the loop starts a new loop after the same delay, reusing the stored values.
 */
package com.vk.voip

import android.os.Handler
import android.os.Looper
import com.vk.api.messages.LongPollServerRequest
import com.vk.core.network.Network
import io.reactivex.functions.Action
import io.reactivex.internal.functions.ObjectHelper
import io.reactivex.internal.observers.CallbackCompletableObserver
import io.reactivex.internal.operators.completable.CompletableTimer
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import sova.app.utils.L

class VoipLongPoll {
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * These are set by each successful credential request, and pollTs also changes after every
     * poll response.
     */
    private var pollKey = ""
    private var pollServer = ""
    private var pollTs = ""

    // Update type of VoIP events in the long poll stream
    private val voipEventType = 115

    private var stopFlag = false
    /**
     * Keeps start from posting a second credential request while polling is already running.
     */
    private var started = false

    fun start() {
        if (!started) {
            started = true
            stopFlag = false
            postPoll(0)
        }
    }

    /**
     * Posted or in-flight requests are not removed; the loop sees stopFlag before its next request
     * and exits then.
     */
    fun stop() {
        stopFlag = true
        started = false
    }

    /**
     * postDelayed runs on the main looper, but the subscription uses Schedulers.io(), so the
     * blocking loop runs on an io thread.
     */
    private fun postPoll(delay: Long = retryDelayMs) {
        mainHandler.postDelayed({
            LongPollServerRequest()
                .toObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe({
                    val server = it as LongPollServerRequest.LongPollServer
                    pollKey = server.key
                    pollTs = server.ts
                    pollServer = server.server
                    L.verbose("VoipLongPoll", "Received long poll server data: server=$pollServer, ts=$pollTs")
                    runLongPollLoop()
                }) {
                    if (!stopFlag) postPoll()
                }
        }, delay)
    }

    private fun runLongPollLoop() {
        var loopIter = 0
        while (!stopFlag) {
            ++loopIter
            L.verbose("VoipLongPoll", "runLongPollLoop iteration=${loopIter}")
            var resp: Response? = null
            try {
                // Sending the ts from the previous response means each poll returns only updates
                // newer than that point.
                val requestBuilder = "https://$pollServer?act=a_check&key=$pollKey&ts=$pollTs&wait=20&mode=8&version=3"
                val request = Request.Builder().url(requestBuilder).build()
                resp = Network.getClient().newCall(request).execute()
                val result = resp.body()!!.string()
                val jsonRes = JSONObject(result)
                resp.body()!!.close()
                if (!jsonRes.has("failed")) {
                    // If the response has no ts field, pollTs becomes an empty string.
                    pollTs = jsonRes.optString("ts", "")
                    val jsonUpdates = jsonRes.optJSONArray("updates")
                    for (i in 0 until jsonUpdates.length()) {
                        val jsonUpdate = jsonUpdates.getJSONArray(i)
                        // Updates whose first element is not voipEventType are skipped.
                        when (jsonUpdate.optInt(0)) {
                            voipEventType -> {
                                val voipMsg = jsonUpdate.optJSONObject(1)
                                VoipWrapper.readVoipMsg(voipMsg, "VOIPLongPoll")
                            }
                        }
                    }
                } else {
                    val failField = jsonRes.optInt("failed")
                    // When failed is 1 and the response includes ts, polling carries on with the
                    // new ts. Any other failure fetches a new key, server and ts, then leaves this
                    // loop.
                    if (failField == 1 && jsonRes.has("ts")) {
                        pollTs = jsonRes.optString("ts", "")
                    } else {
                        postPoll(0)
                        break
                    }
                }
                L.verbose("VoipLongPoll", "Received result: $jsonRes")
            } catch (e: Exception) {
                L.error(
                    e,
                    "VoipLongPoll",
                    "Long poll loop failed. Will retry runLongPollLoop after $retryDelayMs ms."
                )

                // Restart the loop once the retry delay has passed
                val unit = TimeUnit.MILLISECONDS
                val scheduler = Schedulers.io()
                ObjectHelper.requireNonNull(unit, "unit is null")
                ObjectHelper.requireNonNull(scheduler, "scheduler is null")
                // After 2000 ms on the io scheduler, the timer completes and
                // RestartActionSubscriber calls runLongPollLoop again with the current key, server
                // and ts.
                val timer = RxJavaPlugins.onAssembly(CompletableTimer(retryDelayMs, unit, scheduler))
                val restartAction: Action = RestartActionSubscriber(this@VoipLongPoll)
                ObjectHelper.requireNonNull(restartAction, "onComplete is null")
                timer.subscribe(CallbackCompletableObserver(restartAction))

                // This loop ends here so that only the restarted loop goes on polling.
                break
            } finally {
                // The response is closed even when parsing throws.
                resp?.close()
            }
        }
        L.verbose("VoipLongPoll", "Exited long poll loop, flagStop=$stopFlag")
    }

    /**
     * Wraps runLongPollLoop as an Rx Action so the retry timer can call it when it completes.
     */
    private inner class RestartActionSubscriber(private val loop: VoipLongPoll) : Action {
        override fun run() {
            loop.runLongPollLoop()
        }
    }

    companion object {
        /**
         * The same delay applies to both credential retries and loop restarts.
         */
        private val retryDelayMs = 2000L
    }
}
