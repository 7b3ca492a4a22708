package sova.x.attachments

import android.content.Context
import android.view.View
import com.vk.core.serialize.Serializer
import com.vk.poll.views.NewsFeedPollView
import com.vk.poll.entities.PhotoPoll
import com.vk.poll.entities.PollBackground
import com.vk.poll.entities.PollGradient
import com.vk.poll.entities.PollTile
import org.json.JSONObject

/**
 * A poll attached to a post or message; AttachConverter and AttachmentMapper turn it into the
 * messaging engine's Poll and back. Dates are in seconds. Its view is a NewsFeedPollView (vote,
 * results, voters).
 */
class PollAttachment() : Attachment() {
    var id = 0
    var ownerId = 0
    var question: String = ""
    var answerOptions: List<AnswerOption> = emptyList()
    var answerIds: List<Int> = emptyList()
    var votes = 0
    var createDate = 0
    var endDate = 0L
    @JvmField
    var isMultiple = false
    var isAnonymous = false
    var isBoard = false
    var isClosed = false
    @JvmField
    var canVote = false
    var canEdit = false
    var background: PollBackground? = null
    /** The answers the user marks in a poll of several answers before voting. */
    val checkedAnswerIds = ArrayList<Int>()
    /** The answers the user voted for. */
    val votedAnswerIds: List<Int> get() = answerIds

    fun canVote() = canVote

    fun isMultiple() = isMultiple

    fun hasBackground() = background != null

    /** The largest share of the votes that an answer has, in percent. */
    fun maxPercent() = answerOptions.maxOfOrNull { it.percent } ?: 0f

    /** The leading answers stand out once the poll has votes. */
    fun isLeaderHighlighted() = votes > 0

    /** The poll changed (a vote): the marks made before voting are dropped. */
    fun invalidate() {
        checkedAnswerIds.clear()
    }

    override fun createView(context: Context): View = NewsFeedPollView(context)

    override fun getView(context: Context, view: View?): View {
        val v = view as? NewsFeedPollView ?: NewsFeedPollView(context)
        v.setAttachment(this, false)
        return v
    }

    /** The API's poll object (polls.getById, polls.addVote/deleteVote, a post's "poll" attachment). */
    constructor(json: JSONObject) : this() {
        id = json.optInt("id")
        ownerId = json.optInt("owner_id")
        question = json.optString("question")
        val answers = json.optJSONArray("answers")
        answerOptions = List(answers?.length() ?: 0) { AnswerOption(answers!!.getJSONObject(it)) }
        val ids = json.optJSONArray("answer_ids")
        answerIds = List(ids?.length() ?: 0) { ids!!.getInt(it) }
        votes = json.optInt("votes")
        createDate = json.optInt("created")
        endDate = json.optLong("end_date")
        isMultiple = json.optBoolean("multiple")
        isAnonymous = json.optBoolean("anonymous")
        isBoard = json.optBoolean("is_board")
        isClosed = json.optBoolean("closed")
        canVote = json.optBoolean("can_vote")
        canEdit = json.optBoolean("can_edit")
        // a photo background, else a gradient or tile one (other kinds: none)
        background = json.optJSONObject("photo")?.let { PhotoPoll(it) } ?: json.optJSONObject("background")?.let {
            when (it.optString("type")) {
                "gradient" -> PollGradient(it)
                "tile" -> PollTile(it)
                else -> null
            }
        }
    }

    override fun serializeTo(s: Serializer) {
        s.writeInt(id)
        s.writeInt(ownerId)
        s.writeString(question)
        s.writeInt(answerOptions.size)
        answerOptions.forEach { s.writeInt(it.id); s.writeString(it.text); s.writeInt(it.votes); s.writeFloat(it.rate) }
        s.writeIntList(answerIds)
        s.writeInt(votes)
        s.writeInt(createDate)
        s.writeLong(endDate)
        s.writeInt((if (isMultiple) 1 else 0) or (if (isAnonymous) 2 else 0) or (if (isBoard) 4 else 0) or
                (if (isClosed) 8 else 0) or (if (canVote) 16 else 0) or (if (canEdit) 32 else 0))
        s.writeStreamParcelable(background)
    }

    /** Takes the state of a fresh copy of this poll (the answer of a vote), so the shown poll shows it. */
    fun update(poll: PollAttachment?) {
        poll ?: return
        question = poll.question
        answerOptions = poll.answerOptions
        answerIds = poll.answerIds
        votes = poll.votes
        endDate = poll.endDate
        isMultiple = poll.isMultiple
        isAnonymous = poll.isAnonymous
        isBoard = poll.isBoard
        isClosed = poll.isClosed
        canVote = poll.canVote
        canEdit = poll.canEdit
        background = poll.background
    }

    override fun toString(): String = "poll" + ownerId + "_" + id

    class AnswerOption() {
        var id = 0
        var text: String = ""
        var votes = 0
        var rate = 0f
        /** The answer's share of the votes, in percent. */
        val percent: Float get() = rate

        constructor(json: JSONObject) : this() {
            id = json.optInt("id")
            text = json.optString("text")
            votes = json.optInt("votes")
            rate = json.optDouble("rate").toFloat()
        }
    }

    companion object {
        @JvmField
        val CREATOR: Serializer.Creator<PollAttachment> = object : Serializer.CreatorAdapter<PollAttachment>() {
            override fun createFromSerializer(s: Serializer): PollAttachment = PollAttachment().apply {
                id = s.readInt()
                ownerId = s.readInt()
                question = s.readString() ?: ""
                answerOptions = List(s.readInt()) { AnswerOption().apply { id = s.readInt(); text = s.readString() ?: ""; votes = s.readInt(); rate = s.readFloat() } }
                answerIds = s.readIntArrayList()
                votes = s.readInt()
                createDate = s.readInt()
                endDate = s.readLong()
                val flags = s.readInt()
                isMultiple = flags and 1 != 0
                isAnonymous = flags and 2 != 0
                isBoard = flags and 4 != 0
                isClosed = flags and 8 != 0
                canVote = flags and 16 != 0
                canEdit = flags and 32 != 0
                background = s.readStreamParcelable(PollBackground::class.java.classLoader)
            }

            override fun newArray(size: Int): Array<PollAttachment?> = arrayOfNulls(size)
        }
    }
}
