/*
 * Pairs the attachment returned after removing a vote with its success flag.
 */
package com.vk.poll.entities

import sova.x.attachments.PollAttachment

data class PollDeleteVoteResult(
        val pollAttachment: PollAttachment?,
        val deleteVoteSuccess: Boolean
)
