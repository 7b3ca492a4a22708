package sova.x.fragments.videos;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;

import sova.api.VideoFile;

/**
 * The video broadcasts within the app: a video moved between an owner's albums
 * ("sova.x.VIDEO_MOVED", heard by the video controllers), and the video that such
 * an intent carries (extra "video").
 */
public final class VideoIntentReader {

	private VideoIntentReader() {
	}

	/** The video the intent carries; null without one. */
	public static VideoFile readVideo(Intent intent) {
		return intent.getParcelableExtra("video");
	}

	/** Tells the app that the video went into the albums added and out of the albums removed of ownerId. */
	public static void onAlbumsChanged(Context context, VideoFile video, int ownerId, ArrayList<Integer> added, ArrayList<Integer> removed) {
		Intent intent = new Intent("sova.x.VIDEO_MOVED");
		intent.putExtra("video", video);
		intent.putExtra("owner_id", ownerId);
		intent.putIntegerArrayListExtra("added", added);
		intent.putIntegerArrayListExtra("removed", removed);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
