package sova.x.fragments.videos;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import sova.api.ApiRequest2;
import sova.api.VideoFile;
import sova.api.video.VideoApi;
import sova.x.data.VKList;

/**
 * A list of one owner's video album ("uid" and "album_id" arguments, under its "title"): videos come into it and
 * leave it while it shows (addVideo/removeVideo), an edited video is shown anew, and in select mode a tapped video
 * is handed back to the activity that asked for it (extra "video"), else a tapped video opens in the video player.
 */
public class VideoAlbumFragment extends AbsVideoListFragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (getArguments().getString("title") != null) {
			setTitle(getArguments().getString("title"));
		}
	}

	/** The album's videos (video.get with its album_id). */
	@NonNull
	@Override
	protected ApiRequest2<VKList<VideoFile>> createRequest(int offset, int count) {
		return VideoApi.get(getOwnerId(), getArguments().getInt("album_id"), offset, count);
	}

	/** The album's owner. */
	protected int getOwnerId() {
		return getUid();
	}

	/** A video came into the album. */
	void addVideo(VideoFile video) {
		insertVideo(video);
	}

	/** A video left the album. */
	void removeVideo(VideoFile video) {
		deleteVideo(video);
	}

	/** A video was picked in select mode. */
	void onVideoSelected(VideoFile video) {
		handleVideoSelected(video);
	}

	/** A video of the list was edited. */
	void onVideoEdited(VideoFile video) {
		handleVideoEdited(video);
	}

	/** In select mode a tapped video is handed back; else it opens in the video player. */
	@Override
	protected void onVideoClick(VideoFile video) {
		if (selectMode) {
			onVideoSelected(video);
		} else {
			super.onVideoClick(video);
		}
	}

	/** Puts the video on top of the list unless it is there already. */
	protected final void insertVideo(VideoFile video) {
		if (indexOf(video) < 0) {
			prependVideo(video);
		}
	}

	/** Takes the video out of the list. */
	protected final void deleteVideo(VideoFile video) {
		int i = indexOf(video);
		if (i >= 0) {
			data.remove(i);
			updateList();
		}
	}

	/** Puts the video on top of the list. */
	protected final void prependVideo(VideoFile video) {
		if (video == null) {
			return;
		}
		data.add(0, video);
		updateList();
	}

	/** Loads the first page again; with showProgress, the refresh indicator shows meanwhile. */
	protected final void reloadList(boolean showProgress) {
		if (showProgress && refreshLayout != null) {
			refreshLayout.setRefreshing(true);
		}
		doLoadData();
	}

	/** Hands the video back to the activity that opened the list and closes it. */
	protected final void handleVideoSelected(VideoFile video) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.setResult(Activity.RESULT_OK, new Intent().putExtra("video", video));
		activity.finish();
	}

	/** Shows the edited video in place of its old version. */
	protected final void handleVideoEdited(VideoFile video) {
		int i = indexOf(video);
		if (i >= 0) {
			data.set(i, video);
			updateList();
		}
	}

	private int indexOf(VideoFile video) {
		for (int i = 0; i < data.size(); i++) {
			VideoFile v = data.get(i);
			if (v.ownerId == video.ownerId && v.videoId == video.videoId) {
				return i;
			}
		}
		return -1;
	}
}
