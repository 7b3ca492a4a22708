/*
 * Sends video.liveStopHeartbeat for one video identified by owner and video id.
 */
package sova.api.video;

import sova.api.ApiRequest;

public final class LiveStopHeartbeatMethod extends ApiRequest
{
	public LiveStopHeartbeatMethod( int ownerId, int videoId )
	{
		super( "video.liveStopHeartbeat" );
		param( "owner_id", ownerId );
		param( "video_id", videoId );
	}
}
