package sova.x.attachments

import com.vk.dto.polls.PollBackground

/**
 * A poll attached to a post or message; AttachConverter and AttachmentMapper turn it into the
 * messaging engine's Poll and back. Dates are in seconds.
 */
class PollAttachment : Attachment() {
    var id = 0
    var ownerId = 0
    var question: String = ""
    var answerOptions: List<AnswerOption> = emptyList()
    var answerIds: List<Int> = emptyList()
    var votes = 0
    var createDate = 0
    var endDate = 0L
    var isMultiple = false
    var isAnonymous = false
    var isBoard = false
    var isClosed = false
    var canVote = false
    var canEdit = false
    var background: PollBackground? = null

    class AnswerOption {
        var id = 0
        var text: String = ""
        var votes = 0
        var rate = 0f
    }
}
