/*
 * Fetches one user's profile with the photo_50 and photo_100 fields and returns it as a
 * UserProfile.
 */
package sova.api.users;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.x.UserProfile;
import sova.api.ApiRequest2;

public final class GetUsersMethod extends ApiRequest2
{
	public GetUsersMethod( int uid )
	{
		this( uid, new String[]
		{
			"photo_50",
			"photo_100"
		} );
	}
	
	/**
	 * Private, so callers can only use the fixed field set passed by the public constructor.
	 */
	private GetUsersMethod( int uid, String[] fields )
	{
		super( "users.get" );
		param( "user_ids", uid );
		param( "fields", TextUtils.join( ",", fields ) );
	}
	
	@Override
	public final Object parseResponse( final JSONObject response ) throws Exception
	{
		JSONArray jsonarray = response.getJSONArray( "response" );
		// Only the first array element is used, and an empty array makes getJSONObject throw.
		JSONObject jsonobject = jsonarray.getJSONObject( 0 );
		return new UserProfile( jsonobject );
	}
}
