// Stand-in for the Twitter kit (com.twitter.sdk.android:twitter-core; no registry here serves it), a sign-in service:
// sign-in never succeeds here (TwitterAuthClient.authorize answers failure), so no session is ever made.
package com.twitter.sdk.android.core;

public final class Twitter {
    private static TwitterConfig config;

    private Twitter() {
    }

    public static void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
