package sova.x.fragments.videos;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.util.Screen;

import me.brasavel.appkit.fragments.BaseRecyclerFragment;
import sova.api.UserListCallback;
import sova.api.VideoAlbum;
import sova.api.video.VideoGetAlbumsRequest;

/**
 * The video albums of one owner ("uid" argument), a row each with the album's title.
 */
public class VideoAlbumsFragment extends BaseRecyclerFragment<VideoAlbum> {

	private final AlbumAdapter adapter = new AlbumAdapter();

	public static VideoAlbumsFragment newInstance(int uid, boolean select) {
		Bundle args = new Bundle();
		args.putInt("uid", uid);
		args.putBoolean("select", select);
		VideoAlbumsFragment fragment = new VideoAlbumsFragment();
		fragment.setArguments(args);
		return fragment;
	}

	public VideoAlbumsFragment() {
		super(50);
	}

	/** Loads the first page of albums. */
	public final void loadAlbums() {
		a();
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
			((TextView) holder.itemView).setText(data.get(position).title);
		}

		@Override
		public int getItemCount() {
			return data.size();
		}
	}
}
