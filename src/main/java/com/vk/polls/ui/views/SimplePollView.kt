/*
 * Shows a poll and drives its voting through a PollController, which also serves as the view's
 * vote callbacks. The view listens to the controller only while attached to a window. Vote start
 * shows progress and triggers feedback, finish hides it, cancel rebinds the returned poll with
 * true, and failure logs, shows the error and rebinds with false when a poll is given.
 */
package com.vk.polls.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.vk.core.extensions.bindToContext
import com.vk.core.util.UiFeedback
import com.vk.poll.PollVoteCallbacks
import com.vk.poll.views.BasePollView
import com.vk.polls.controller.PollController
import io.reactivex.Observable
import sova.x.attachments.PollAttachment
import sova.app.utils.L

class SimplePollView : BasePollView, PollController.PollControllerListener {

    private val pollController = PollController()

    override var pollVoteController: PollVoteCallbacks? = pollController
    override val currentPoll: PollAttachment get() = poll

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {

        addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            // The listener is set on attach and cleared on detach, so the controller stops calling
            // back into a view that has left the window.
            override fun onViewAttachedToWindow(v: View?) = pollController.setListener(this@SimplePollView)
            override fun onViewDetachedFromWindow(v: View?) = pollController.unsetListener()
        })
    }

    override fun pollVoteStarted() {
        showProgress()
        UiFeedback.trigger()
    }

    override fun pollVoteFinished() = hideProgress()

    override fun pollVoteCancelled(poll: PollAttachment) = bindPoll(poll, true)
    override fun pollVoteFailed(t: Throwable, poll: PollAttachment?) {
        L.d(t)
        showErrorMessage(t)
        // With a null poll the current binding is left unchanged after the error is shown.
        if (poll != null) {
            bindPoll(poll, false)
        }
    }

    /**
     * Every observable routed through here is tied to this view's context with bindToContext.
     */
    override fun <T : Any> applyInterceptor(source: Observable<T>): Observable<T> = source
            .bindToContext(context)
}
