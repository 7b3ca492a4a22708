/*
 * Adds a video identified by owner and id, and parses the numeric response into an Integer.
 */
package sova.api.video;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.app.utils.L;

public final class AddVideoMethod extends ApiRequest2
{
	@Override
	public final Object parseResponse( final JSONObject response ) throws Exception
	{
		return parseVideoId( response );
	}
	
	public AddVideoMethod( int ownerId, int videoId )
	{
		super( "video.add" );
		param( "video_id", videoId ).param( "owner_id", ownerId );
	}
	
	/**
	 * Any failure, such as a missing or non-numeric "response", is logged as a warning and returns
	 * null instead of throwing.
	 */
	private static Integer parseVideoId( final JSONObject response )
	{
		try
		{
			return response.getInt( "response" );
		}
		catch( final Exception e )
		{
			L.warn( e, new Object[ 0 ] );
		}
		
		return null;
	}
}
