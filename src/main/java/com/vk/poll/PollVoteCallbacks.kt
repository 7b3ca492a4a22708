package com.vk.poll

/**
 * Provides functions for voting to polls
 */
interface PollVoteCallbacks {

    /**
     * @param ownerId poll's owner id
     * @param pollId id of poll
     * @param answerIds ids of chosen answers
     * @param isBoard whether the poll is a board poll
     */
    fun vote(ownerId: Int, pollId: Int, answerIds: List<Int>, isBoard: Boolean)

    /**
     * @param ownerId poll's owner id
     * @param pollId id of poll
     * @param isBoard whether the poll is a board poll
     */
    fun removeVote(ownerId: Int, pollId: Int, isBoard: Boolean)

}
