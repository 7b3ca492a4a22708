package sova.x.fragments.videos;

import android.app.Activity;

import java.util.ArrayList;

import sova.x.R;
import sova.x.auth.AuthSession;
import sova.x.fragments.VKTabbedFragment;

/**
 * A user's videos: added, uploaded, tagged and the albums (as the video picker has them). The owner is argument "uid" (default: the signed-in
 * user); "select" picks one video.
 */
public class VideosFragment extends VKTabbedFragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		int uid = getArguments() != null ? getArguments().getInt("uid", AuthSession.getCurrent().getUid()) : AuthSession.getCurrent().getUid();
		boolean select = getArguments() != null && getArguments().getBoolean("select");
		ArrayList fragments = new ArrayList<>();
		ArrayList titles = new ArrayList<>();
		fragments.add(AddedVideosFragment.newInstance(uid, select));
		titles.add(getString(R.string.videos_added));
		fragments.add(UploadedVideosFragment.newInstance(uid, select));
		titles.add(getString(R.string.videos_uploaded));
		fragments.add(TaggedVideosFragment.newInstance(uid, select));
		titles.add(getString(R.string.videos_tagged));
		fragments.add(VideoAlbumsFragment.newInstance(uid, select));
		titles.add(getString(R.string.video_albums));
		setTabs(fragments, titles);
		setTitle(R.string.videos);
	}
}
