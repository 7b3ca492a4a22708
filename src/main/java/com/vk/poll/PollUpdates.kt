/*
 * Posts a changed poll to the shared event bus, wrapped in a PollVoteEvent.
 */
package com.vk.poll

import com.vk.poll.events.PollVoteEvent
import com.vk.rxbinding.EventBus
import sova.x.attachments.PollAttachment

object PollUpdates {

    @JvmStatic
    fun post(poll: PollAttachment) {
        EventBus.instance.post(PollVoteEvent(poll))
    }

}
