package sova.api.users;

import sova.x.UserProfile;
import sova.api.ParsedRequest;

public final class UsersSearch
{
	/**
	 * A page of the people whose names match the query, among the members of the group gid (when not 0)
	 * or the list fromList (when not null); each entry is parsed by UserProfile.PARSER.
	 */
	public static final class UsersSearchRequest extends ParsedRequest<UserProfile>
	{
		public UsersSearchRequest( String query, String fromList, int gid, int offset, int count )
		{
			super( "users.search", UserProfile.PARSER );
			param( "q", query );
			param( "fields", "online,photo_100,photo_200,photo_50" );
			if( gid != 0 ) param( "group_id", gid );
			if( fromList != null ) param( "from_list", fromList );
			param( "offset", offset );
			param( "count", count );
		}
	}
}
