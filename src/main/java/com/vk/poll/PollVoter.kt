/*
 * Sends add-vote and remove-vote requests for the poll the attached view currently shows, and
 * reports the outcome back to that view. Each response first updates and invalidates that poll and
 * posts it as a PollVoteEvent. Only then is it filtered: the view is told about success or failure
 * just if it still shows a poll with the response's id. After detachView, responses still update
 * the poll and post the event, but all view calls are skipped.
 */
package com.vk.poll

import com.vk.poll.entities.PollAddVoteResult
import com.vk.poll.entities.PollDeleteVoteResult
import com.vk.poll.exceptions.UserAlreadyVotedException
import com.vk.poll.exceptions.UserDidntVoteException
import io.reactivex.functions.Consumer
import io.reactivex.functions.Predicate
import io.reactivex.Observable
import sova.x.api.polls.PollAddVoteRequest
import sova.x.api.polls.PollDeleteVoteRequest
import sova.x.attachments.PollAttachment

/**
 * Used for voting to polls
 */
class PollVoter(private var view: PollVoter.PollVoteView?) : PollVoteCallbacks {

    /**
     * View that [PollVoter] reports vote results to
     */
    interface PollVoteView {

        fun showError(e: Throwable, attachment: PollAttachment? = null)

        fun markVoted()

        fun markUnvoted()

        fun onPollUpdated(poll: PollAttachment)

        val currentPoll: PollAttachment?

        fun <T : Any> track(source: Observable<T>): Observable<T>

    }

    override fun vote(ownerId: Int, pollId: Int, answerIds: List<Int>, fromBoard: Boolean) {
        // The poll is captured once per call, so a late response updates this object even if the
        // view has moved on. With no view or no current poll, no request is sent.
        val currentPoll = view?.currentPoll ?: return
        // Update, invalidate and bus post run for every response before the filter, so other
        // listeners see new votes even when this view gets no callback.
        PollAddVoteRequest(ownerId, pollId, answerIds, fromBoard).toUiObservable()
                .doOnNext(Consumer { currentPoll.update(it.pollAttachment) })
                .doOnNext(Consumer { currentPoll.invalidate(); PollUpdates.post(currentPoll) })
                .filter(Predicate { view?.currentPoll?.id == it.pollAttachment?.id })
                .subscribe(Consumer {
                    if (it.addVoteSuccess) {
                        view?.markVoted()
                        view?.onPollUpdated(currentPoll)
                    } else {
                        // A response without success is reported as an already-voted error
                        // together with the captured poll; request failures reach showError
                        // without a poll.
                        view?.showError(UserAlreadyVotedException("User already voted"), currentPoll)
                    }
                }, Consumer { view?.showError(it) })
    }

    override fun removeVote(ownerId: Int, pollId: Int, fromBoard: Boolean) {
        val currentPoll = view?.currentPoll ?: return
        var observable = PollDeleteVoteRequest(ownerId, pollId, fromBoard).toUiObservable()
                .doOnNext(Consumer { currentPoll.update(it.pollAttachment) })
                .doOnNext(Consumer { currentPoll.invalidate(); PollUpdates.post(currentPoll) })
                .filter(Predicate { view?.currentPoll?.id == it.pollAttachment?.id })
        // Removal hands its stream to the view's track and subscribes to the observable it
        // returns; vote subscribes directly.
        if (view != null) {
            observable = view!!.track(observable)
        }
        observable.subscribe(Consumer {
                    if (it.deleteVoteSuccess) {
                        view?.markUnvoted()
                        view?.onPollUpdated(currentPoll)
                    } else {
                        // Mirrors vote: an unsuccessful delete becomes a didn't-vote error
                        // carrying the captured poll.
                        view?.showError(UserDidntVoteException("User didn't vote"), currentPoll)
                    }
                }, Consumer { view?.showError(it) })
    }

    /**
     * The filter and subscriber read view at response time, so clearing it here silences pending
     * requests.
     */
    fun detachView() {
        view = null
    }
}
