/*
 * Lists the videos a given owner has added, as album -2, by paging through
 * VideoApi.getAddedVideos. From onCreate to onDestroy one receiver listens for a local video-added
 * broadcast and a permission-guarded upload-done broadcast. In select mode, each event hands a
 * video to prependVideo. Uploads are first filtered by owner and given the owner's name and photo.
 */
package sova.x.fragments.videos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;

import sova.x.UserProfile;
import sova.x.VKApplication;
import sova.api.ApiRequest2;
import sova.api.VideoFile;
import sova.api.video.VideoApi;
import sova.x.data.Friends;
import sova.x.data.VKList;

public class AddedVideosFragment extends VideoAlbumFragment {

	/**
	 * Returns AddedVideosFragment
	 *
	 * @param uid    Owner of videos
	 * @param select Parameter specifying to pick one video
	 * @return AddedVideosFragment
	 */
	public static AddedVideosFragment newInstance(int uid, boolean select) {
		Bundle args = new Bundle();
		// The album id is fixed at -2 for every instance; only uid and select vary.
		args.putInt("album_id", -2);
		args.putInt("uid", uid);
		args.putBoolean("select", select);
		AddedVideosFragment f = new AddedVideosFragment();
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(videoReceiver, new IntentFilter("com.vkontakte.android.VIDEO_ADDED"));
		// This receiver only gets broadcasts from senders holding sova.x.permission.ACCESS_DATA.
		VKApplication.appContext.registerReceiver(videoReceiver, new IntentFilter("com.vkontakte.android.UPLOAD_DONE"), "sova.x.permission.ACCESS_DATA", null);
	}

	@Override
	public void onDestroy() {
		// Both registrations from onCreate must be undone; the application context would otherwise
		// keep holding this fragment's receiver.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(videoReceiver);
		VKApplication.appContext.unregisterReceiver(videoReceiver);
		super.onDestroy();
	}

	@SuppressWarnings("Convert2Diamond")
	@NonNull
    @Override
	protected final ApiRequest2<VKList<VideoFile>> createRequest(int offset, int count) {
		// Offset and count pass through unchanged; offset 40 with count 20 asks for items 41 to
		// 60.
		return VideoApi.getAddedVideos(getOwnerId(), offset, count);
	}

	@Override
	final void addVideo(VideoFile videoFile) {
		insertVideo(videoFile);
	}

	@Override
	final void removeVideo(VideoFile videoFile) {
		deleteVideo(videoFile);
	}

	@SuppressWarnings("unused")
	public final void reload() {
		reloadList(false);
	}

	BroadcastReceiver videoReceiver = new BroadcastReceiver() {

		@Override
		public final void onReceive(Context context, Intent intent) {
			switch (intent.getAction()) {
				case "com.vkontakte.android.VIDEO_ADDED":
					if (selectMode)
						prependVideo(VideoIntentReader.readVideo(intent));
					break;
				case "com.vkontakte.android.UPLOAD_DONE":
					Parcelable res = intent.getParcelableExtra("result");
					// The instanceof check also fails on a missing extra, so such intents are
					// ignored.
					if (!(res instanceof VideoFile))
						break;

					final VideoFile video = (VideoFile) res;
					if (video.ownerId != getOwnerId())
						break;

					if(selectMode) {
						// Fill in the owner's name and photo before showing the uploaded video
						Friends.getUsers(Arrays.asList(video.ownerId), new Friends.UserListCallback() {
							@Override
							public final void onLoaded(final ArrayList<UserProfile> list) {
								Activity a = getActivity();
								// The user lookup can finish after the fragment has detached; the
								// result is then dropped.
								if (a == null)
									return;
								a.runOnUiThread(new Runnable() {
									@Override
									public final void run() {
										// An empty lookup leaves the name and photo as they were,
										// but the video is still prepended.
										if (list.size() > 0) {
											video.ownerName = list.get(0).fullName;
											video.ownerPhoto = list.get(0).photo;
										}
										prependVideo(video);
									}
								});
							}
						});
					}

					break;
			}
		}
	};

}
