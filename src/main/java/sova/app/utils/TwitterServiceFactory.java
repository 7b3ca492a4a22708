package sova.app.utils;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * The Twitter API of the signed-in Twitter user (friends' and followers' ids for the friends import).
 */
public class TwitterServiceFactory {
    private final TwitterSession session;

    public TwitterServiceFactory(TwitterSession session) {
        this.session = session;
    }

    public TwitterService createService() {
        return new TwitterApiClient(session).getService(TwitterService.class);
    }
}
