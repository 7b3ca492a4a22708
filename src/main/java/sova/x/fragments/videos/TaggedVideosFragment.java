/*
 * Lists the videos a user is tagged in, using the base video list with tagged-video arguments.
 */
package sova.x.fragments.videos;

import android.os.Bundle;
import android.support.annotation.NonNull;

import sova.api.ApiRequest2;
import sova.api.VideoFile;
import sova.api.video.VideoApi;
import sova.x.data.VKList;

public class TaggedVideosFragment extends AbsVideoListFragment {

	public static TaggedVideosFragment newInstance(final int user_id, final boolean select){
		final Bundle bundle = new Bundle();
		bundle.putInt("album_id", -1001);
		bundle.putInt("uid", user_id);
		bundle.putBoolean("select", select);
		final TaggedVideosFragment fragment = new TaggedVideosFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	@NonNull
	protected final ApiRequest2<VKList<VideoFile>> createRequest(final int offset, final int count) {
		// Takes the user id from the base's getUid because this class's own override returns 0.
		return VideoApi.getTagged(super.getUid(), offset, count);
	}

	public final void clearSearch(){
		// Clearing a search here only turns pull-to-refresh off.
		setRefreshEnabled(false);
	}

	@Override
	protected final int getUid() {
		return 0;
	}
}
