/*
 * Shows a poll and serves as the view side of a PollVoter. A new voter is created each time the
 * view is attached to a window, and it is detached and dropped on detach, so a voter exists only
 * while the view is on screen. The PollVoteView overrides turn vote results into display changes.
 * track wraps a request so that it shows the default progress for this view's context.
 */
package com.vk.poll.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.vk.core.util.VotedEvent
import com.vk.extensions.withProgressDefault
import com.vk.poll.PollVoteCallbacks
import com.vk.poll.PollVoter
import com.vk.poll.PollVoter.PollVoteView
import io.reactivex.Observable
import sova.x.attachments.PollAttachment
import sova.app.utils.L

/**
 * Отображение голосования
 */
class NewsFeedPollView : BasePollView, PollVoteView {
    /**
     * Null whenever the view is detached from its window.
     */
    private var controller: PollVoter? = null

    private var voteController: PollVoteCallbacks? = null
    override var pollVoteController: PollVoteCallbacks?
        // returns the attached voter, not the value stored by the setter
        get() = controller
        set(value) {
            voteController = value
        }
    override val currentPoll: PollAttachment
        get() = poll

    /**
     * All three constructors register the same attach listener, so the voter lifecycle does not
     * depend on the constructor used.
     */
    constructor(context: Context) : super(context) {
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(p0: View?) {
                controller?.detachView()
                controller = null
            }

            override fun onViewAttachedToWindow(p0: View?) {
                controller = PollVoter(this@NewsFeedPollView)
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(p0: View?) {
                controller?.detachView()
                controller = null
            }

            override fun onViewAttachedToWindow(p0: View?) {
                controller = PollVoter(this@NewsFeedPollView)
            }
        })
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        addOnAttachStateChangeListener(object : OnAttachStateChangeListener {
            override fun onViewDetachedFromWindow(p0: View?) {
                controller?.detachView()
                controller = null
            }

            override fun onViewAttachedToWindow(p0: View?) {
                controller = PollVoter(this@NewsFeedPollView)
            }
        })
    }

    /**
     * After showing the voted state, sends a global VotedEvent so that other listeners learn a
     * vote happened.
     */
    override fun markVoted() {
        showVoted()
        VotedEvent.instance.send()
    }

    override fun markUnvoted() = showUnvoted()

    /**
     * Rebinds with event dispatch enabled, unlike the rebind in showError.
     */
    override fun onPollUpdated(attachment: PollAttachment) = bindPoll(attachment, needDispatchEvent = true)

    /**
     * Logs the error and shows a message. If a poll is given, rebinds it without dispatching an
     * event, which restores the shown poll.
     */
    override fun showError(e: Throwable, attachment: PollAttachment?) {
        L.d(e)
        showErrorMessage(e)
        attachment?.let { bindPoll(it, needDispatchEvent = false) }
    }

    override fun <T : Any> track(source: Observable<T>): Observable<T> = source.withProgressDefault(context = context)
}
