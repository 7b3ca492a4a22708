package sova.app.utils;

import a.b_2;

import java.util.List;

public interface TwitterService
{
    @a.b.f(a = "/1.1/friends/ids.json")
    b_2<IdsResponse> friendsList(@a.b.t(a = "user_id") long userID, @a.b.t(a = "count") int count);

    @a.b.f(a = "/1.1/followers/ids.json")
    b_2<IdsResponse> followersList(@a.b.t(a = "user_id") long userID, @a.b.t(a = "count") int count);

    /**
     * Response body of both endpoints; ids stays null unless the body sets it.
     */
    final class IdsResponse
    {
        public List<Long> ids;
    }
}
