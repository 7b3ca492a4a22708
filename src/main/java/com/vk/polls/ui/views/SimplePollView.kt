package com.vk.polls.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.vk.core.extensions.bindToContext
import com.vk.core.util.UiFeedback
import com.vk.dto.polls.Poll
import com.vk.polls.controller.PollController
import com.vk.polls.controller.PollVoteController
import sova.x.utils.L

class SimplePollView : BasePollView, PollController.PollControllerListener {

    private val pollController = PollController()

    /**
     * Defaults to this view's own controller, whose callbacks come back to this view.
     */
    override var pollVoteController: PollVoteController = pollController
    override val currentPoll: Poll get() = poll

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {

        // The listener is held only while attached and dropped on detach, so a detached view gets
        // no vote callbacks.
        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View?) = pollController.setListener(this@SimplePollView)
            override fun onViewDetachedFromWindow(v: View?) = pollController.unsetListener()
        })
    }

    override fun pollVoteStarted() {
        showProgress()
        // Feedback fires when the vote starts, not when it finishes.
        UiFeedback.trigger()
    }

    override fun pollVoteFinished() = hideProgress()

    override fun pollVoteCancelled(poll: Poll) = updateContentWithoutUserVote(poll, true)
    override fun pollVoteFailed(t: Throwable, poll: Poll?) {
        // Every failure is logged and shown; content is only refreshed when a poll is supplied.
        L.d(t)
        showError(t)
        if (poll != null) {
            updateContentWithoutUserVote(this.poll, false)
        }
    }

    override fun <T : Any> applyInterceptor(source: io.reactivex.j<T>): io.reactivex.j<T> = source
            .bindToContext(context)
}
