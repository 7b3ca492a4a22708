package com.vk.im.engine.metrics

import android.os.SystemClock
import com.vk.analytics.eventtracking.AnalyticsListener
import com.vk.analytics.eventtracking.Event
import com.vk.analytics.eventtracking.VkTracker
import com.vk.im.engine.models.SyncState
import com.vk.im.engine.models.messages.Msg
import java.util.concurrent.ConcurrentHashMap

/**
 * Tracker of message sends ("CRUCIAL.IM.MSG_SEND"): how long the send request of each message took, in which
 * connection state it started and whether it failed.
 */
object SyncStateTracker {

    private class Attempt(val start: Long, val syncState: SyncState)

    private val attempts = ConcurrentHashMap<Int, Attempt>()

    private val entryPoints = ConcurrentHashMap<Int, String>()

    /** Messages queued for sending from the screen [entryPoint]; their send events name it. */
    fun trackMsgs(msgs: List<Msg>, entryPoint: String?, tracker: AnalyticsListener) {
        msgs.forEach { entryPoints[it.localId] = entryPoint ?: "unknown" }
    }

    /** The send request of the message starts. */
    fun begin(msgLocalId: Int, syncState: SyncState) {
        attempts[msgLocalId] = Attempt(SystemClock.uptimeMillis(), syncState)
    }

    /** The message was sent. */
    fun end(msgLocalId: Int) = finish(msgLocalId, null)

    /** The send failed or was cancelled; a message whose request never started is not tracked. */
    fun endWithError(msgLocalId: Int, t: Throwable) = finish(msgLocalId, t)

    private fun finish(msgLocalId: Int, error: Throwable?) {
        val attempt = attempts.remove(msgLocalId) ?: return
        VkTracker.trackEvent(Event.builder()
                .name("CRUCIAL.IM.MSG_SEND")
                .addParam("duration", SystemClock.uptimeMillis() - attempt.start)
                .addParam("sync_state", attempt.syncState.name)
                .addParam("error", error?.javaClass?.simpleName)
                .addParam("entry_point", entryPoints.remove(msgLocalId))
                .build())
    }
}
