package com.vk.polls.controller

import com.vk.poll.PollUpdates
import com.vk.poll.PollVoteCallbacks
import com.vk.poll.exceptions.UserAlreadyVotedException
import com.vk.poll.exceptions.UserDidntVoteException
import io.reactivex.Observable
import sova.x.api.polls.PollAddVoteRequest
import sova.x.api.polls.PollDeleteVoteRequest
import sova.x.attachments.PollAttachment

/**
 * Votes in a poll, and takes a vote back, for the view that listens (setListener while it is
 * attached): the listener hears that a vote started and finished, that a vote was taken back (with
 * the poll as it is then) or failed, and ties each request to itself (applyInterceptor). The new
 * state of a poll goes out through PollUpdates, which the poll views showing it take.
 */
class PollController : PollVoteCallbacks {

    interface PollControllerListener {
        fun pollVoteStarted()
        fun pollVoteFinished()
        fun pollVoteCancelled(poll: PollAttachment)
        fun pollVoteFailed(t: Throwable, poll: PollAttachment?)
        fun <T : Any> applyInterceptor(source: Observable<T>): Observable<T>
    }

    private var listener: PollControllerListener? = null

    fun setListener(listener: PollControllerListener) {
        this.listener = listener
    }

    fun unsetListener() {
        listener = null
    }

    override fun vote(ownerId: Int, pollId: Int, answerIds: List<Int>, isBoard: Boolean) {
        val listener = listener ?: return
        listener.pollVoteStarted()
        listener.applyInterceptor(PollAddVoteRequest(ownerId, pollId, answerIds, isBoard).toUiObservable())
                .doFinally { this.listener?.pollVoteFinished() }
                .subscribe({
                    val poll = it.pollAttachment
                    if (it.addVoteSuccess && poll != null) PollUpdates.post(poll)
                    else this.listener?.pollVoteFailed(UserAlreadyVotedException("User already voted"), poll)
                }, { this.listener?.pollVoteFailed(it, null) })
    }

    override fun removeVote(ownerId: Int, pollId: Int, isBoard: Boolean) {
        val listener = listener ?: return
        listener.pollVoteStarted()
        listener.applyInterceptor(PollDeleteVoteRequest(ownerId, pollId, isBoard).toUiObservable())
                .doFinally { this.listener?.pollVoteFinished() }
                .subscribe({
                    val poll = it.pollAttachment
                    if (it.deleteVoteSuccess && poll != null) {
                        PollUpdates.post(poll)
                        this.listener?.pollVoteCancelled(poll)
                    } else {
                        this.listener?.pollVoteFailed(UserDidntVoteException("User didn't vote"), poll)
                    }
                }, { this.listener?.pollVoteFailed(it, null) })
    }
}
