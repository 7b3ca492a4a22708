/*
 * Deletes a video album; group_id is sent, negated to a positive value, only when groupId is
 * negative.
 */
package sova.api.video;

import sova.api.ApiRequest;

public final class DeleteAlbumMethod extends ApiRequest
{
	public DeleteAlbumMethod( int groupId, int albumId )
	{
		super( "video.deleteAlbum" );
		param( "album_id", albumId );
		if( groupId < 0 )
			param( "group_id", -groupId );
	}
}
