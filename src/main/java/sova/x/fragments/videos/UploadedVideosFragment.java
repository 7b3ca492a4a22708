/*
 * Shows a user's uploaded videos through the album list and adds newly uploaded videos as they
 * arrive. A broadcast receiver, registered in onCreate and unregistered in onDestroy, takes each
 * finished upload, looks up its owner's profile and adds the video to the list on the UI thread.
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

import java.util.ArrayList;
import java.util.Arrays;

import sova.api.ApiRequest2;
import sova.api.VideoFile;
import sova.api.video.VideoApi;
import sova.x.UserProfile;
import sova.x.VKApplication;
import sova.x.data.Friends;
import sova.x.data.VKList;

public class UploadedVideosFragment extends VideoAlbumFragment {

	public static UploadedVideosFragment newInstance(final int user_id, final boolean select){
		final Bundle bundle = new Bundle();
		bundle.putInt("album_id", -1);
		bundle.putInt("uid", user_id);
		bundle.putBoolean("select", select);
		final UploadedVideosFragment fragment = new UploadedVideosFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	BroadcastReceiver uploadReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			switch (intent.getAction()){
				case "com.vkontakte.android.UPLOAD_DONE":
					final Parcelable res = intent.getParcelableExtra("result");
					if (res instanceof VideoFile) {
						final VideoFile video = (VideoFile) res;
						// Only videos owned by this list's user are added, and only once the list
						// has loaded.
						if (video.ownerId != getUid() || !loaded) return;
						Friends.getUsers(Arrays.asList(video.ownerId), new Friends.UserListCallback(){
							@Override public final void onLoaded(final ArrayList<UserProfile> profiles) {
								final Activity activity = getActivity();
								// A detached fragment has no activity, so the result is dropped.
								if (activity == null) return;
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// If the lookup returns no profile, the video is still
										// added, without an owner name or photo.
										if (profiles.size() > 0){
											video.ownerName = profiles.get(0).fullName;
											video.ownerPhoto = profiles.get(0).photo;
										}
										addVideo(video);
									}
								});
							}
						});
					}
					break;
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is registered on the application context with a permission, so only senders
		// holding that permission reach it, and onDestroy must unregister it on the same context.
		VKApplication.appContext.registerReceiver(uploadReceiver,
				new IntentFilter("com.vkontakte.android.UPLOAD_DONE"),
				"sova.x.permission.ACCESS_DATA", null);
	}

	@Override
	public void onDestroy() {
		VKApplication.appContext.unregisterReceiver(uploadReceiver);
		super.onDestroy();
	}

	@Override
	@NonNull
	protected final ApiRequest2<VKList<VideoFile>> createRequest(final int offset, final int count) {
		return VideoApi.getUploaded(getUid(), offset, count);
	}

	@Override
	final void onVideoSelected(VideoFile source) {
		handleVideoSelected(source);
	}

	public final void clearSearch(){
		// Clearing a search only turns off pull-to-refresh.
		setRefreshEnabled(false);
	}

	@Override
	final void onVideoEdited(VideoFile source) {
		handleVideoEdited(source);
	}
}
