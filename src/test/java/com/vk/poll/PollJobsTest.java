package com.vk.poll;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.TestViews;
import sova.x.fragments.friends.FriendsJobsTest;

/**
 * Polls from the start: a poll in a post of the news takes the user's vote (several answers and "Vote", or one), a tap
 * after voting changes nothing, the votes count opens the results and an answer its voters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class PollJobsTest {

    @Test
    public void aPollInAPostTakesAVoteAndShowsItsResultsAndVoters() throws Exception {
        MainActivity main = FriendsJobsTest.start("anna@example.org", "owl-night");
        main.findViewById(R.id.menu_newsfeed).performClick();
        JobRun.idle(1000);
        showPoll(main, "Which teas shall I bring?");
        JobRun.tap(JobRun.await(main, "Black", 3000));
        JobRun.tap(JobRun.await(main, "Mint", 1000));
        JobRun.tap(JobRun.await(main, main.getString(R.string.poll_vote), 3000));
        assertNotNull(JobRun.await(main, "100\u2009%", 5000));

        View poll = (View) showPoll(main, "Where do we meet on Friday?").getParent();
        JobRun.tap(JobRun.await(main, "By the lake", 3000));
        assertNotNull(JobRun.await(main, "67\u2009%", 5000));
        JobRun.tap(JobRun.await(main, "At Clara's", 1000));
        JobRun.idle(500);
        assertNotNull(JobRun.await(main, "67\u2009%", 500));

        JobRun.tap(poll.findViewById(R.id.poll_votes));
        Activity results = FriendsJobsTest.opened(main, 3000);
        JobRun.tap(JobRun.await(results, "By the lake", 5000));
        Activity voters = FriendsJobsTest.opened(results, 3000);
        assertNotNull(JobRun.await(voters, "Clara Berg", 5000));
        assertNotNull(JobRun.await(voters, "Anna Lind", 1000));
    }

    /** Scrolls the news from its top until the poll with the question is at the top of the screen; its question. */
    private static TextView showPoll(MainActivity main, String question) throws Exception {
        JobRun.await(main, "Tea is ready", 10000);
        RecyclerView list = TestViews.find(main.findViewById(R.id.fragment_wrapper), RecyclerView.class, true);
        list.scrollToPosition(0);
        JobRun.await(main, "Tea is ready", 3000);
        // the news loads its further pages while it is scrolled: down until the poll shows (10 s at most)
        View row = JobRun.scrollTo(list, question, 100, 300, 100);
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        list.scrollBy(0, row.getTop());
        return JobRun.await(main, question, 1000);
    }
}
