package com.vk.poll.events

import sova.x.attachments.PollAttachment

/**
 * Posted after a poll's votes have changed
 */
class PollVoteEvent(val poll: PollAttachment)
