package com.vk.poll;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sova.x.JobRun;
import sova.x.MainActivity;
import sova.x.R;
import sova.x.TestVKApplication;
import sova.x.fragments.friends.FriendsJobsTest;

/**
 * Polls from the start: a poll in a post of the news takes the user's vote (one answer, or several and "Vote"), a tap
 * after voting changes nothing, the votes count opens the results and an answer its voters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestVKApplication.class)
public class PollJobsTest {

    @Test
    public void aPollInAPostTakesAVoteAndShowsItsResultsAndVoters() throws Exception {
        MainActivity main = FriendsJobsTest.start("anna@example.org", "owl-night");
        main.findViewById(R.id.menu_newsfeed).performClick();
        JobRun.tap(JobRun.await(main, "Black", 3000));
        JobRun.tap(JobRun.await(main, "Mint", 1000));
        JobRun.tap(JobRun.await(main, main.getString(R.string.poll_vote), 1000));
        assertNotNull(JobRun.await(main, "100\u2009%", 3000));

        View question = JobRun.await(main, "Where do we meet on Friday?", 3000);
        JobRun.tap(JobRun.await(main, "By the lake", 1000));
        assertNotNull(JobRun.await(main, "67\u2009%", 3000));
        JobRun.tap(JobRun.await(main, "At Clara's", 1000));
        JobRun.idle(500);
        assertNotNull(JobRun.await(main, "67\u2009%", 500));

        JobRun.tap(((View) question.getParent()).findViewById(R.id.poll_votes));
        Activity results = JobRun.next(main);
        JobRun.tap(JobRun.await(results, "By the lake", 3000));
        Activity voters = JobRun.next(results);
        assertNotNull(JobRun.await(voters, "Clara Berg", 3000));
        assertNotNull(JobRun.await(voters, "Anna Lind", 1000));
    }
}
