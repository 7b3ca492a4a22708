/*
 * Declares two Retrofit GET calls, on the friends/ids and followers/ids paths, that send user_id
 * and count as query parameters and map the reply's ids array into IdsResponse.
 */
package sova.app.utils;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.List;

public interface TwitterService
{
    @GET("/1.1/friends/ids.json")
    Call<IdsResponse> friendsList(@Query("user_id") long userID, @Query("count") int count);

    @GET("/1.1/followers/ids.json")
    Call<IdsResponse> followersList(@Query("user_id") long userID, @Query("count") int count);

    final class IdsResponse
    {
        public List<Long> ids;
    }
}
