/*
 * Posts a comment on a video, with group and reply options, and returns the integer found in
 * "response".
 */
package sova.api.video;

import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class CreateCommentMethod extends ApiRequest2
{
	public CreateCommentMethod( int videoId, int ownerId, String message, boolean liveSpecial, int from_group, int reply_to_comment, boolean sticker_id )
	{
		super( "video.createComment" );
		param( "video_id", videoId );
		param( "owner_id", ownerId );
		param( "message", message );
		
		// live_special is sent only when the flag is set, as the string "true".
		if( liveSpecial )
			param( "live_special", "true" );

		param( "sticker_id", 0 );
		param( "from_group", from_group );
		param( "reply_to_comment", reply_to_comment );
		
		// Comment creation is flagged as non-retryable through the inherited retryable field,
		// after all params are set.
		retryable = false;
	}
	
	@Override
	public final Object parseResponse( final JSONObject response ) throws Exception
	{
		return response.getInt( "response" );
	}
}
