/*
 * Pairs the attachment returned after voting with whether the vote succeeded.
 */
package com.vk.poll.entities

import sova.x.attachments.PollAttachment

data class PollAddVoteResult(
    val pollAttachment: PollAttachment?,
    val addVoteSuccess: Boolean
)
