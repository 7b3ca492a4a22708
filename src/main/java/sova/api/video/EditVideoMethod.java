/*
 * Edits a video's name, description and view and comment privacy, taking the owner and video ids
 * from the given VideoFile.
 */
package sova.api.video;

import sova.api.ApiRequest;
import sova.api.VideoFile;

public final class EditVideoMethod extends ApiRequest
{
	public EditVideoMethod( VideoFile video, String name, String description, String privacy_view, String privacy_comment )
	{
		super( "video.edit" );
		param( "owner_id", video.ownerId );
		param( "video_id", video.videoId );
		param( "name", name );
		// The description is sent under the short key desc.
		param( "desc", description );
		param( "privacy_view", privacy_view );
		param( "privacy_comment", privacy_comment );
	}
}
