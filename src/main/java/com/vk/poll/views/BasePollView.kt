package com.vk.poll.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.core.util.ToastUtils
import com.vk.poll.PollVoteCallbacks
import com.vk.poll.events.PollVoteEvent
import com.vk.poll.fragments.PollResultsFragment
import com.vk.rxbinding.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import sova.x.R
import sova.x.attachments.PollAttachment

/**
 * A poll: its question, whether its votes are anonymous, one PollOptionView per answer and the
 * count of its votes. While the user can vote, a tap on an answer votes for it through
 * pollVoteController (in a poll of several answers the tap marks it and "Vote" sends the marks);
 * then the answers show their shares, and the count opens the results with their voters. A poll
 * that changed elsewhere (PollUpdates) shows its new state. Subclasses give the vote controller
 * and the poll they show.
 */
abstract class BasePollView : LinearLayout, PollOptionView.OnOptionCheckedListener {

    abstract var pollVoteController: PollVoteCallbacks?
    abstract val currentPoll: PollAttachment

    /** The poll shown; set by setAttachment or bindPoll before the view shows. */
    lateinit var poll: PollAttachment
        private set

    private val questionView: TextView
    private val subtitleView: TextView
    private val optionsView: LinearLayout
    private val voteButton: TextView
    private val votesView: TextView
    private var updates: Disposable? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.view_poll, this)
        questionView = findViewById(R.id.poll_question)
        subtitleView = findViewById(R.id.poll_subtitle)
        optionsView = findViewById(R.id.poll_options)
        voteButton = findViewById(R.id.poll_vote)
        votesView = findViewById(R.id.poll_votes)
        voteButton.setOnClickListener { vote(ArrayList(poll.checkedAnswerIds)) }
        votesView.setOnClickListener { if (poll.votes > 0) PollResultsFragment.PollResultsBuilder().withPoll(poll).go(context) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        updates = EventBus.instance.observe()
                .filter { it is PollVoteEvent && this::poll.isInitialized && it.poll !== poll && it.poll.id == poll.id && it.poll.ownerId == poll.ownerId }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { setAttachment((it as PollVoteEvent).poll, true) }
    }

    override fun onDetachedFromWindow() {
        updates?.dispose()
        updates = null
        super.onDetachedFromWindow()
    }

    /** Shows the poll (animated: the answers' shares move to their values). */
    fun setAttachment(poll: PollAttachment, animated: Boolean) {
        this.poll = poll
        val options = poll.answerOptions
        while (optionsView.childCount > options.size) optionsView.removeViewAt(optionsView.childCount - 1)
        for (i in options.indices) {
            val optionView = optionsView.getChildAt(i) as? PollOptionView ?: PollOptionView(context).also {
                it.onOptionCheckedListenerListener = this
                optionsView.addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }
            val option = options[i]
            optionView.setOnClickListener { onOptionClick(optionView, option.id) }
            optionView.bind(poll, option, animated)
        }
        questionView.text = poll.question
        subtitleView.setText(if (poll.isAnonymous) R.string.poll_anonym else R.string.poll_public)
        voteButton.visibility = if (poll.isMultiple() && poll.canVote()) View.VISIBLE else View.GONE
        voteButton.isEnabled = poll.checkedAnswerIds.isNotEmpty()
        votesView.text = if (poll.votes > 0) resources.getQuantityString(R.plurals.num_poll_votes, poll.votes, poll.votes)
        else context.getString(R.string.poll_no_votes)
    }

    /** Shows a new state of the poll; needDispatchEvent: it came from a vote, the shares move to their new values. */
    fun bindPoll(poll: PollAttachment, needDispatchEvent: Boolean) = setAttachment(poll, needDispatchEvent)

    private fun onOptionClick(view: PollOptionView, answerId: Int) {
        if (!poll.canVote()) return
        if (poll.isMultiple()) view.toggle() else vote(listOf(answerId))
    }

    override fun onOptionChecked(optionId: Int, isChecked: Boolean) {
        poll.checkedAnswerIds.remove(optionId)
        if (isChecked) poll.checkedAnswerIds.add(optionId)
        voteButton.isEnabled = poll.checkedAnswerIds.isNotEmpty()
    }

    private fun vote(answerIds: List<Int>) {
        if (answerIds.isEmpty()) return
        pollVoteController?.vote(poll.ownerId, poll.id, answerIds, poll.isBoard)
    }

    /** The vote was counted. */
    fun showVoted() = hideProgress()

    /** The vote was taken back. */
    fun showUnvoted() = hideProgress()

    /** A vote is on its way: the answers show it. */
    fun showProgress() {
        for (i in 0 until optionsView.childCount) (optionsView.getChildAt(i) as PollOptionView).resetVisibility()
        voteButton.isEnabled = false
    }

    fun hideProgress() = setAttachment(poll, false)

    fun showErrorMessage(e: Throwable) {
        ToastUtils.showToast(e.message ?: context.getString(R.string.error))
    }
}
