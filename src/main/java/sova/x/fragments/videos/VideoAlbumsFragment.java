/*
 * Loading goes through the base class: doLoadData leads to loadPage, which sends a
 * VideoGetAlbumsRequest for the "uid" owner and passes pages to a UserListCallback bound to this
 * fragment. A receiver lives from onCreate to onDestroy and reloads the first page when a reload
 * names this owner. In select mode a tapped album opens VideoAlbumFragment for a result, and the
 * picked video is forwarded to whoever started this activity.
 */
package sova.x.fragments.videos;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.util.Screen;

import com.vk.navigation.FragmentLauncher;
import com.vk.navigation.NavigationArgs;

import me.brasavel.appkit.fragments.BaseRecyclerFragment;
import sova.api.UserListCallback;
import sova.api.VideoAlbum;
import sova.api.video.VideoGetAlbumsRequest;
import sova.x.R;

/**
 * The video albums of one owner ("uid" argument), a row each with the album's title and its number of videos (a tap
 * opens the album's videos); loaded when the list is made and anew when a video's albums change (VideoAlbumsView's
 * "RELOAD_VIDEO_ALBUMS" for this owner).
 */
public class VideoAlbumsFragment extends BaseRecyclerFragment<VideoAlbum> {

	private final AlbumAdapter adapter = new AlbumAdapter();

	/**
	 * The receiver, loadPage and each row's tap all read these two arguments.
	 */
	public static VideoAlbumsFragment newInstance(int uid, boolean select) {
		Bundle args = new Bundle();
		args.putInt("uid", uid);
		args.putBoolean("select", select);
		VideoAlbumsFragment fragment = new VideoAlbumsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	private final BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing target id reads as 0; reloads that name other owners are ignored.
			if (intent.getIntExtra(NavigationArgs.TARGET_ID_KEY, 0) == getArguments().getInt("uid")) {
				loadAlbums();
			}
		}
	};

	public VideoAlbumsFragment() {
		super(50, R.string.no_video_albums);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only senders holding the named permission reach the receiver. It is registered on the
		// activity, so onDestroy has to unregister it from the same activity.
		getActivity().registerReceiver(reloadReceiver, new IntentFilter("com.vkontakte.android.RELOAD_VIDEO_ALBUMS"), "sova.x.permission.ACCESS_DATA", null);
		loadAlbums();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onCreate; leaving it out would leak the receiver past the
		// fragment.
		getActivity().unregisterReceiver(reloadReceiver);
		super.onDestroy();
	}

	/** A video picked in an album (select mode) goes back to the activity that asked for one. */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 1 is the one the row tap uses. The returned intent is passed on unchanged, so its
		// "video" extra reaches the caller; a cancelled pick leaves this list open.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK && getActivity() != null) {
			getActivity().setResult(Activity.RESULT_OK, data);
			getActivity().finish();
		}
	}

	/** Loads the first page of albums. */
	public final void loadAlbums() {
		doLoadData();
	}

	@Override
	protected void loadPage(int offset, int count) {
		currentRequest = new VideoGetAlbumsRequest(getArguments().getInt("uid"), offset, count).setCallback(new UserListCallback(this)).exec();
	}

	@Override
	protected RecyclerView.Adapter getRecyclerAdapter() {
		return adapter;
	}

	private final class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			TextView row = new TextView(parent.getContext());
			row.setPadding(Screen.dp(16), Screen.dp(12), Screen.dp(16), Screen.dp(12));
			return new RecyclerView.ViewHolder(row) {
			};
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			final VideoAlbum album = data.get(position);
			((TextView) holder.itemView).setText(album.title + "\n" + holder.itemView.getResources().getQuantityString(R.plurals.videos, album.count, album.count));
			holder.itemView.setOnClickListener(v -> {
				Bundle args = new Bundle();
				// These are the keys VideoAlbumFragment reads: the album's owner goes in as its
				// "uid", and "select" is passed down so the album hands a picked video back.
				args.putInt("uid", album.ownerId);
				args.putInt("album_id", album.id);
				args.putString("title", album.title);
				boolean select = getArguments().getBoolean("select");
				args.putBoolean("select", select);
				FragmentLauncher launcher = new FragmentLauncher(VideoAlbumFragment.class, args);
				// A result is awaited only in select mode; otherwise the album opens as a plain
				// screen.
				if (select) {
					launcher.startFragmentForResult(VideoAlbumsFragment.this, 1);
				} else {
					launcher.start(v.getContext());
				}
			});
		}

		@Override
		public int getItemCount() {
			return data.size();
		}
	}
}
