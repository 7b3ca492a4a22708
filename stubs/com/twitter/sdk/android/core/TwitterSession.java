// Stand-in for the Twitter kit (com.twitter.sdk.android:twitter-core; no registry here serves it), a sign-in service:
// sign-in never succeeds here (TwitterAuthClient.authorize answers failure), so no session is ever made.
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final long userId;
    private final String userName;

    public TwitterSession(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public long getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
