/*
 * Sets, in one execute call, which albums a video is added to and removed from, and parses the
 * reply with the inherited boolean parser.
 */
package sova.api.video;

import android.text.TextUtils;

import java.util.List;

import org.json.JSONObject;

import sova.api.ApiRequest;

public final class SetVideoAlbumsMethod extends ApiRequest<Boolean>
{
	public SetVideoAlbumsMethod( int targetId, int ownerId, int videoId, List<Integer> addToAlbumIds, List<Integer> removeFromAlbumIds )
	{
		super( "execute.setVideoAlbums" );
		param( "target_id", targetId );
		param( "owner_id", ownerId );
		param( "video_id", videoId );
		// Id lists are comma-joined, so [3, 5] becomes "3,5", and an empty list sends an empty
		// string.
		param( "add_to_album_ids", TextUtils.join( ",", addToAlbumIds ) );
		param( "remove_from_album_ids", TextUtils.join( ",", removeFromAlbumIds ) );
		param( "func_v", 2 );
	}

	@Override
	public Object parse( JSONObject response )
	{
		return parseBoolean( response );
	}
}
