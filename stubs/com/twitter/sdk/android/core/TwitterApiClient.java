// Stand-in for the Twitter kit (com.twitter.sdk.android:twitter-core; no registry here serves it), a sign-in service:
// sign-in never succeeds here (TwitterAuthClient.authorize answers failure), so no session is ever made.
// Services are plain Retrofit services on the Twitter API host; requests are not signed here.
package com.twitter.sdk.android.core;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class TwitterApiClient {
    private final Retrofit retrofit;

    public TwitterApiClient(TwitterSession session) {
        retrofit = new Retrofit.Builder().baseUrl("https://api.twitter.com/").addConverterFactory(GsonConverterFactory.create()).build();
    }

    public <T> T getService(Class<T> service) {
        return retrofit.create(service);
    }
}
