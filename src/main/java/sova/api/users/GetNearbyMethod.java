/*
 * Requests users near a coordinate and parses each into a RequestUserProfile through an anonymous
 * parser that consults the caller's NearbyFilter. The filter supplies the mutual list, decides
 * friendship and formats the common-count label, so its methods are called while each user is
 * parsed.
 */
package sova.api.users;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.RequestUserProfile;
import sova.x.UserProfile;
import sova.api.ParsedRequest;
import sova.x.data.ResponseParser;

public final class GetNearbyMethod extends ParsedRequest<RequestUserProfile>
{
	public GetNearbyMethod( double latitude, double longitude, int timestamp, int offset, int count, final NearbyFilter filter )
	{
		super( "users.getNearby", new ResponseParser()
		{
			@Override
			public Object parse( final JSONObject jsonobject ) throws JSONException
			{
				final RequestUserProfile u = new RequestUserProfile( jsonobject );
				final ArrayList<UserProfile> mutual = filter.getMutualList();
				RequestUserProfile.parseMutual( u, jsonobject.optJSONObject( "mutual" ), mutual );
				// A common_count of 0, or a missing key, gives an empty label, never null.
				if( jsonobject.optInt( "common_count" ) > 0 )
					u.commonCountText = filter.formatCommonCount( jsonobject.optInt( "common_count" ) );
				else			
					u.commonCountText = "";
				// isFriend is set when the filter knows the user as a friend; a server-sent true is
				// never overridden.
				if( !u.isFriend && filter.isFriend( u ) )
					u.isFriend = true;

				return u;
			}
		} );

		// Coordinates are sent as strings built by concatenation; for example, 55.75 becomes
		// "55.75".
		param( "latitude", latitude + "" ).param( "longitude", longitude + "" );
		// The timestamp argument is sent as the accuracy value.
		param( "accuracy", timestamp );
		param( "radius", 2 );
		param( "timeout", 300 );
		param( "fields", "photo_100,photo_50,common_count,is_friend,career,city,country,education,online,mutual,friend_status" );
	}

	/**
	 * Hooks the parser calls for each user; the filter must be non-null, since parse calls
	 * getMutualList on it for every user.
	 */
	public interface NearbyFilter
	{
		ArrayList<UserProfile> getMutualList();
		boolean isFriend( final RequestUserProfile user );
		String formatCommonCount( int count );
	}
}
