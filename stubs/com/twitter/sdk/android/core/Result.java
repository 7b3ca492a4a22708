// Stand-in for the Twitter kit (com.twitter.sdk.android:twitter-core; no registry here serves it), a sign-in service:
// sign-in never succeeds here (TwitterAuthClient.authorize answers failure), so no session is ever made.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
