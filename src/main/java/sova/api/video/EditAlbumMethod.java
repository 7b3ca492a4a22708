/*
 * Edits a video album's title and privacy; a negative gid is sent as a positive group_id, and
 * otherwise no group_id is sent.
 */
package sova.api.video;

import sova.api.ApiRequest;

public final class EditAlbumMethod extends ApiRequest
{
	public EditAlbumMethod( int gid, int id, String title, String privacy )
	{
		super( "video.editAlbum" );
		if( gid < 0 )
			param( "group_id", -gid );
		param( "title", title );
		param( "privacy", privacy );
		param( "album_id", id );
	}
}
