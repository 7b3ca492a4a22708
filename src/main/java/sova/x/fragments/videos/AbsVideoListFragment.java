package sova.x.fragments.videos;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.imageloader.view.VKImageView;
import com.vk.video.VideoActivity;

import me.brasavel.appkit.fragments.BaseRecyclerFragment;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.api.VideoFile;
import sova.x.R;
import sova.x.data.VKList;

/**
 * A paged list of videos: each page comes from the subclass's createRequest(offset, count);
 * rows show the preview, title and length. The arguments may carry "uid" (whose videos) and
 * "select" (pick a video).
 */
public abstract class AbsVideoListFragment extends BaseRecyclerFragment<VideoFile> {

	protected boolean selectMode;
	private final VideoAdapter adapter = new VideoAdapter();

	public AbsVideoListFragment() {
		super(30);
	}

	/** The request of count videos from offset. */
	@NonNull
	protected abstract ApiRequest2<VKList<VideoFile>> createRequest(int offset, int count);

	/** Whose videos the list shows ("uid" argument). */
	protected int getUid() {
		return getArguments() == null ? 0 : getArguments().getInt("uid");
	}

	/** The list's name in the video statistics; null for none. */
	protected String getSectionName() {
		return null;
	}

	/** Turns pull-to-refresh on or off. */
	public final void setRefreshEnabled(boolean enabled) {
		setSwipeRefreshEnabled(enabled);
	}

	/** A loaded list is empty: shows the empty text. */
	protected void showEmptyState() {
		setEmptyText(R.string.no_videos);
	}

	/** A row was tapped: the video opens in the video player. */
	protected void onVideoClick(VideoFile video) {
		if (getActivity() != null) {
			startActivity(new Intent(getActivity(), VideoActivity.class).putExtra("file", video));
		}
	}

	/** The layout the list is put in (its @id/list_container); 0: the list alone. */
	protected int getLayoutResId() {
		return 0;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selectMode = getArguments() != null && getArguments().getBoolean("select");
		setContentLayout(getLayoutResId());
		doLoadData();
	}

	@Override
	protected void loadPage(int offset, int count) {
		currentRequest = createRequest(offset, count).setCallback(new ResultListener<VKList<VideoFile>>() {
			@Override
			public void onResult(VKList<VideoFile> result) {
				onDataLoaded(result);
				if (data.isEmpty()) {
					showEmptyState();
				}
			}

			@Override
			public void onError(ApiRequest2.ApiError error) {
				AbsVideoListFragment.this.onError(error);
			}
		}).exec();
	}

	@Override
	protected RecyclerView.Adapter getRecyclerAdapter() {
		return adapter;
	}

	private final class VideoAdapter extends RecyclerView.Adapter<VideoHolder> {
		@Override
		public VideoHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new VideoHolder(parent);
		}

		@Override
		public void onBindViewHolder(VideoHolder holder, int position) {
			final VideoFile video = data.get(position);
			holder.bind(video);
			holder.itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onVideoClick(video);
				}
			});
		}

		@Override
		public int getItemCount() {
			return data.size();
		}
	}

	/** A row: preview picture, title and length (m:ss). */
	static final class VideoHolder extends RecyclerView.ViewHolder {
		final VKImageView thumb;
		final TextView title;

		VideoHolder(ViewGroup parent) {
			super(new LinearLayout(parent.getContext()));
			LinearLayout row = (LinearLayout) itemView;
			row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Screen.dp(88)));
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(Screen.dp(12), 0, Screen.dp(12), 0);
			thumb = new VKImageView(parent.getContext());
			row.addView(thumb, new LinearLayout.LayoutParams(Screen.dp(112), Screen.dp(64)));
			title = new TextView(parent.getContext());
			title.setPadding(Screen.dp(12), 0, 0, 0);
			row.addView(title);
		}

		void bind(VideoFile video) {
			title.setText(video.title + "\n" + video.duration / 60 + ":" + String.format("%02d", video.duration % 60));
			thumb.load(video.thumbUrl);
		}
	}
}
