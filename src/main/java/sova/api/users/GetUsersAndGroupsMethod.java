/*
 * Loads users and communities in one execute call by splitting mixed ids into user and group
 * lists. It then merges both response arrays into one list of UserProfile objects, users first.
 * Communities come back with a negative uid, matching the sign convention of the input ids.
 */
package sova.api.users;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.x.UserProfile;
import sova.api.ApiConfig;
import sova.api.ApiRequest2;
import sova.app.utils.L;

public final class GetUsersAndGroupsMethod extends ApiRequest2<ArrayList<UserProfile>>
{
	@Override
	public final Object parseResponse( final JSONObject response ) throws Exception
	{
		return parseUsersAndGroups( response );
	}
	
	public GetUsersAndGroupsMethod( List<Integer> ids, String[] fields )
	{
		super( "execute.getUsersAndGroups" );
		final List<Integer> userIds = new ArrayList<Integer>();
		final List<Integer> groupIds = new ArrayList<Integer>();

		for( final Integer o : ids )
		{
			// Unboxing throws NullPointerException if the list holds a null.
			final int id = o;
			// Ids in [-2000000000, 0] are communities, everything else is treated as a user
			if( (id > 0) || (id < -2000000000) )
				userIds.add( id );
			else
				groupIds.add( -id );
		}
		
		// An empty id list joins to an empty string, so the param is still sent.
		param( "fields", TextUtils.join( ",", fields ) ).param( "user_ids", TextUtils.join( ",", userIds ) );
		param( "group_ids", TextUtils.join( ",", groupIds ) );
	}
	
	/**
	 * Uses a fixed field set with the medium photo variant when density exceeds 1; name_case is
	 * added only when it is non-empty.
	 */
	public GetUsersAndGroupsMethod( List<Integer> ids, String nameCase )
	{
		this( ids, new String[] 
		{
			ApiConfig.environment.getDensity() > 1 ? "photo_medium_rec" : "photo_rec",
			"photo_50",
			"photo_100",
			"photo_200",
			"is_friend",
			"sex",
			"domain",
			"blacklisted",
			"blacklisted_by_me"
		} );
		
		if( !TextUtils.isEmpty( nameCase ) )
			param( "name_case", nameCase );
	}
	
	/**
	 * Any parse error, such as a missing users or groups array, is logged and yields null rather
	 * than a partial list.
	 */
	private static ArrayList<UserProfile> parseUsersAndGroups( final JSONObject response )
	{
		try
		{
			final JSONArray users = response.getJSONObject( "response" ).getJSONArray( "users" );
			final JSONArray groups = response.getJSONObject( "response" ).getJSONArray( "groups" );
			final ArrayList<UserProfile> result = new ArrayList<UserProfile>();

			for( int i = 0; i < users.length(); ++i )
			{
				final JSONObject o = users.getJSONObject( i );
				result.add( new UserProfile( o ) );
			}

			for( int i = 0; i < groups.length(); ++i )
			{
				final JSONObject o = groups.getJSONObject( i );
				// Communities become bare UserProfile entries holding only name, photo and a
				// negated id; for example, id 15 becomes uid -15.
				final UserProfile originalGroupId = new UserProfile();
				originalGroupId.fullName = o.getString( "name" );
				// Photo size follows the same density rule as the requested fields: photo_100
				// above density 1, otherwise photo_50.
				originalGroupId.photo = o.getString( ApiConfig.environment.getDensity() > 1 ? "photo_100" : "photo_50" );
				originalGroupId.uid = -o.getInt( "id" );
				result.add( originalGroupId );
			}

			return result;
		}
		catch( final Exception e )
		{
			L.d( "vk", e );
		}

		return null;
	}	
}
