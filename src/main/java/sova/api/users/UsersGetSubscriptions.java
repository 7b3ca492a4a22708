package sova.api.users;

import sova.x.UserProfile;
import sova.api.ParsedRequest;

public final class UsersGetSubscriptions extends ParsedRequest<UserProfile>
{
	/**
	 * A page of the people the user follows; each entry is parsed by UserProfile.PARSER.
	 */
	public UsersGetSubscriptions( int userId, int offset, int count )
	{
		super( "users.getSubscriptions", UserProfile.PARSER );
		param( "fields", "online,photo_100,photo_200,photo_50" );
		param( "user_id", userId );
		param( "extended", 1 );
		param( "offset", offset );
		param( "count", count );
	}
}
