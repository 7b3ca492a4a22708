/*
 * Deletes one video by owner and id, also sending targetId as target_id, and adds no response
 * parsing of its own.
 */
package sova.api.video;

import sova.api.ApiRequest;

public final class DeleteVideoMethod extends ApiRequest
{
	public DeleteVideoMethod( int ownerId, int videoId, int targetId )
	{
		super( "video.delete" );
		param( "owner_id", ownerId );
		param( "video_id", videoId );
		param( "target_id", targetId );
	}
}
