/*
 * Tells the server that the user is typing in a dialog, at most once per dialog every five
 * seconds. sendThrottled returns early when DNT.isDNTEnabled is true for the peer, then compares
 * against the last send time and submits the command. execute makes an uncached
 * messages.setActivity request.
 */
package com.vk.im.engine.commands.messages

import android.util.SparseLongArray
import com.vk.core.extensions.set
import com.vk.im.api.CachedRequest
import com.vk.im.api.exceptions.VKApiExecutionException
import com.vk.im.engine.EngineApi
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.BaseCommand
import com.vk.im.engine.event.OnMsgFailedEvent
import sova.x.mods.DNT
import java.io.IOException
import java.util.concurrent.TimeUnit

class SetUserActivityCmd private constructor(private val peerId: Int) : BaseCommand<Unit>() {

    companion object {

        /**
         * Shared by all callers and keyed by peer id. A peer never sent to reads as 0, so its
         * first call always sends.
         */
        private val lastSentTimes: SparseLongArray = SparseLongArray()
        private val throttleMillis = TimeUnit.SECONDS.toMillis(5)

        /**
         * Sends "typing" state if it hasn't been sent to a dialog during last 5 seconds
         */
        @JvmStatic
        fun sendThrottled(engine: ImEngine, peerId: Int) {
            if (DNT.isDNTEnabled(peerId)) return

            val lastSent = lastSentTimes.get(peerId)
            // Example: after a send at 10000 ms, a call at 13000 is skipped because 3000 < 5000,
            // and a call at 15000 sends again. The time is stored before the command runs.
            if (System.currentTimeMillis() - lastSent >= throttleMillis) {
                lastSentTimes.put(peerId, System.currentTimeMillis())
                engine.submitCommand(SetUserActivityCmd(peerId))
            }
        }
    }

    override fun execute(env: EngineApi) {
        val api = env.apiConfig
        // IOException and InterruptedException are dropped, so a lost typing signal ends the
        // command quietly.
        try {
            api.execute(CachedRequest.Builder()
                    .setCacheable(false)
                    .withPath("messages.setActivity")
                    .withObjectParam("user_id", peerId)
                    .withParam("type", "typing")
                    .withBaseUrl("5.83")
                    .build())
        } catch (e: VKApiExecutionException) {
            // Only API error code 15 is reported, as an OnMsgFailedEvent for this peer with no
            // message. Other API errors are rethrown.
            if (e.code == 15) {
                env.dispatch(this, OnMsgFailedEvent(null, peerId, e))
            } else {
                throw e
            }
        } catch (ignored: IOException) {
        } catch (ignored: InterruptedException) {
        }
    }

    override fun hashCode(): Int {
        return toString().hashCode()
    }

    override fun toString(): String {
        return "SetUserActivityCmd(peerId=$peerId)"
    }

    /**
     * Commands for the same peer are equal, and hashCode derives from toString, which holds only
     * peerId.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val that = other as? SetUserActivityCmd
        return that != null && peerId == that.peerId
    }

}
