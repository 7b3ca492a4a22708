/*
 * Fetches one page of a user's followers, selected by offset and count, and parses each item with
 * UserProfile.PARSER.
 */
package sova.api.users;

import sova.x.UserProfile;
import sova.api.ParsedRequest;

public final class GetFollowersMethod extends ParsedRequest<UserProfile>
{
	public GetFollowersMethod( int userId, int offset, int count )
	{
		super( "users.getFollowers", UserProfile.PARSER );
		// Requests online status and three photo fields for each follower.
		param( "fields", "online,photo_100,photo_200,photo_50" );
		param( "user_id", userId );
		param( "offset", offset );
		param( "count", count );
	}
}
