/*
 * Runs PollAddVoteRequest and PollDeleteVoteRequest synchronously with execSync against a
 * LocalApiServer that answers each execute method with fixed JSON. Each test checks the form the
 * request sent and how the answer is parsed. A vote for answers 3 and 7 sends them comma-joined
 * with is_board "0", and reads add_vote_result 1 as success along with the updated poll. A removal
 * with the board flag false sends no is_board at all, and reads delete_vote_result 0 as no success
 * with an empty answer list.
 */
package com.vk.poll;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.vk.poll.entities.PollAddVoteResult;
import com.vk.poll.entities.PollDeleteVoteResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Map;

import sova.api.LocalApiServer;
import sova.x.TestViews;
import sova.x.api.polls.PollAddVoteRequest;
import sova.x.api.polls.PollDeleteVoteRequest;

/**
 * A vote and its removal through the poll requests, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PollVoteRequestTest {

    private LocalApiServer api;

    @Before
    public void setUp() throws Exception {
        api = TestViews.prepare();
    }

    @After
    public void tearDown() {
        api.stop();
    }

    @Test
    public void voteSendsTheAnswersAndReturnsTheUpdatedPoll() {
        // add_vote_result 1 should become success. The poll object's votes 4 and answer_ids [3,7]
        // should come back through getPollAttachment.
        api.answer("/method/execute.pollsAddVote", "{\"response\":{\"add_vote_result\":1,\"poll\":{\"id\":9,\"owner_id\":-5,"
                + "\"question\":\"Q\",\"votes\":4,\"answer_ids\":[3,7],\"answers\":[{\"id\":3,\"text\":\"a\",\"votes\":2,\"rate\":50},"
                + "{\"id\":7,\"text\":\"b\",\"votes\":2,\"rate\":50}]}}}");
        // The arguments are owner -5, poll 9, answers 3 and 7, and false for the flag that goes
        // out as is_board.
        PollAddVoteResult result = new PollAddVoteRequest(-5, 9, Arrays.asList(3, 7), false).execSync();
        Map<String, String> form = api.lastForm("/method/execute.pollsAddVote");
        assertEquals("-5", form.get("owner_id"));
        assertEquals("9", form.get("poll_id"));
        // The list [3, 7] is joined with a bare comma, giving "3,7".
        assertEquals("3,7", form.get("answer_ids"));
        // false is sent as the string "0".
        assertEquals("0", form.get("is_board"));
        assertTrue(result.getAddVoteSuccess());
        assertEquals(9, result.getPollAttachment().getId());
        assertEquals(Arrays.asList(3, 7), result.getPollAttachment().getAnswerIds());
        assertEquals(4, result.getPollAttachment().getVotes());
    }

    @Test
    public void removingAVoteThatWasNotThereIsNoSuccess() {
        // delete_vote_result 0 with an empty answer_ids array describes a removal that had no vote
        // to remove.
        api.answer("/method/execute.pollsDeleteVote", "{\"response\":{\"delete_vote_result\":0,\"poll\":{\"id\":9,\"owner_id\":-5,"
                + "\"votes\":4,\"answer_ids\":[]}}}");
        PollDeleteVoteResult result = new PollDeleteVoteRequest(-5, 9, false).execSync();
        // Unlike the vote request, removal with the flag false leaves is_board out of the form
        // entirely.
        assertNull(api.lastForm("/method/execute.pollsDeleteVote").get("is_board"));
        assertFalse(result.getDeleteVoteSuccess());
        // An empty answer_ids array parses to an empty list rather than null.
        assertTrue(result.getPollAttachment().getAnswerIds().isEmpty());
    }
}
