/*
 * Creates a video album and returns its album_id from the response object.
 */
package sova.api.video;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class AddAlbumMethod extends ApiRequest2
{
	public AddAlbumMethod( int groupId, String title, String privacy )
	{
		super( "video.addAlbum" );
		// A negative groupId marks a community and is sent as a positive value; for example, -20
		// becomes group_id 20. Zero or a positive value sends no group_id.
		if( groupId < 0 )
			param( "group_id", -groupId );
		param( "title", title );
		param( "privacy", privacy );
	}
	
	@Override
	public final Object parseResponse( final JSONObject response ) throws Exception
	{
		return response.getJSONObject( "response" ).getInt( "album_id" );
	}
}
