/*
 * Shows a music page as a ViewAnimator that switches between a progress view, a network error view
 * and a pull-to-refresh list, all driven by an AudioModel. The list merges several adapters into
 * one scroll, each with its own view type: a dismissible notification row, a horizontal playlists
 * strip, an add-playlist button, a shuffle button, the tracks and a loading footer. While attached
 * to a window, the view listens to the model, its playlist model and its track model. Data changes
 * run updateState, which picks the displayed child and which headers are visible. One click
 * handler serves pull-to-refresh, the header buttons, track-menu actions and endless scrolling.
 */
package com.vk.music.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.vk.common.view.ActionUserNotificationView;
import com.vk.core.util.AnimProps;
import com.vk.core.util.ToastUtils;
import com.vk.music.dto.Playlist;
import com.vk.music.fragment.EditPlaylistFragment;
import com.vk.music.fragment.PlaylistFragment;
import com.vk.music.fragment.PlaylistsFragment;
import com.vk.music.fragment.menu.ActionSheetFragment;
import com.vk.music.fragment.menu.TrackMenuFragment;
import com.vk.music.model.AudioModel;
import com.vk.music.model.PlayerController;
import com.vk.music.model.PlayerModel;
import com.vk.music.view.adapter.FooterAdapter;
import com.vk.music.view.adapter.IdProvider;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.PlaylistBinder;
import com.vk.music.view.adapter.TrackPlayingBinder;

import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.R;
import sova.api.ViewAction;
import sova.x.audio.MusicTrack;
import sova.x.data.UserNotification;
import sova.x.functions.ViewFactory;
import sova.x.ui.NetworkErrorView;
import sova.app.utils.ActivityUtils;

/**
 * The only constructors take an AudioModel, so the view has no layout-inflation constructor and
 * must be built in code; the lint warning about that is suppressed.
 */
@SuppressLint("ViewConstructor")
public final class MusicView extends ViewAnimator implements AudioModel.AudioModelListener, PlayerController.PlayerListener, PlayerModel.PlayerListener {
	/**
	 * Resolved from the constructor context and used to open fragments and to register the track
	 * menu listener.
	 */
	final Activity activity;
	final MusicClickHandler clickHandler;

	/**
	 * Track rows use view type 6 and playlist rows use view type 5; refreshVisibleTracks and
	 * onPlaylistUpdated find rows by these numbers.
	 */
	final ItemAdapter<MusicTrack> tracksAdapter;
	final FooterAdapter loadingFooter;

	final ItemAdapter<Playlist> playlistsAdapter;
	final FooterAdapter playlistsHeader;

	final FooterAdapter addPlaylistHeader;
	final FooterAdapter shuffleHeader;
	final NotificationAdapter notificationAdapter;

	final LayoutInflater inflater;
	final AudioModel model;

	/**
	 * The progress view, error view and refresh layout are children of this animator and are shown
	 * by passing their indexOfChild to setDisplayedChild.
	 */
	View progressView;
	final NetworkErrorView errorView;
	SwipeRefreshLayout refreshLayout;
	UsableRecyclerView contentList;
	RecyclerView playlistsList;
	/**
	 * Restores the list's layout state after a configuration change.
	 */
	@Nullable
	private LayoutStateSaver configHelper;

	/**
	 * Called after the add-to-playlist menu action; it may be null, and then the action only
	 * stores the track.
	 */
	HostListener hostListener;

	interface HostListener {
		void onHostAction();
	}

	/**
	 * Shows the progress view at once rather than waiting for updateState, so a retry from the
	 * error screen gives immediate feedback.
	 */
	final void reload() {
		model.reload();
		setDisplayedChild(indexOfChild(progressView));
	}

	@Override
	protected final void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (configHelper != null)
			configHelper.restoreState();
	}

	public MusicView(@NonNull Context context, @NonNull AudioModel model) {
		super(context);

		activity = ActivityUtils.getActivity(context);
		this.model = model;
		this.inflater = LayoutInflater.from(activity);
		this.clickHandler = new MusicClickHandler();

		// Inflates the page layout directly into this animator so its children become the
		// switchable states; with setMeasureAllChildren(false), hidden children are not measured.
		inflater.inflate(R.layout.music_page, this);
		setMeasureAllChildren(false);

		progressView = findViewById(R.id.progress);

		errorView = new NetworkErrorView(findViewById(sova.x.R.id.error));
		errorView.setRetryListener(new OnClickListener() {
			@Override
			public final void onClick(View v) {
				MusicView.this.reload();
			}
		});

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
		refreshLayout.setColorSchemeResources(R.color.header_blue);
		// A swipe reloads without switching to the progress view; the spinner stays until
		// updateState or onLoadFailed turns it off.
		refreshLayout.setOnRefreshListener(clickHandler);

		contentList = (UsableRecyclerView) findViewById(R.id.list);
		contentList.setHasFixedSize(true);

		final LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
		contentList.setLayoutManager(layoutManager);
		// Scrolling near the end of the list calls clickHandler.onEndReached, which pages in more
		// tracks.
		final EndlessScrollListener endlessListener = new EndlessScrollListener(layoutManager);
		endlessListener.setListener(clickHandler);
		contentList.addOnScrollListener(endlessListener);

		// Opens the playlist screen with the model's resolved version of the tapped playlist, not
		// the list item itself.
		final ItemViewHolder.ItemClickListener playlistClickListener = new ItemViewHolder.ItemClickListener() {
			@Override
			public final void onClick2(@NonNull View v, @NonNull Object item, int position) {
				Playlist playlist = (Playlist) item;
				new PlaylistFragment.Builder(model.resolvePlaylist(playlist)).open(activity);
			}
		};
		// Stable ids come from the playlist id, which lets onPlaylistUpdated match visible rows
		// against an updated playlist.
		playlistsAdapter = new ItemAdapter.AdapterBuilder<Playlist>(inflater).
				setLayout(R.layout.music_playlist_item2).
				setBinder(new PlaylistBinder()).
				setClickListener(playlistClickListener).
				setIdProvider(new IdProvider() {
					@Override
					public final long getId(@NonNull Object item) {
						return ((Playlist) item).getId();
					}
				}).
				setViewType(5).
				build();
		playlistsAdapter.setHasStableIds(true);

		// When the user hides the notification, the callback removes the single notification row;
		// type 1 gives view type 1 and item id -1.
		notificationAdapter = new NotificationAdapter(inflater, model, new Function1<UserNotification, Unit>() {
			@Override
			public final Unit invoke(UserNotification userNotification) {
				setNotificationShown(false);
				return Unit.INSTANCE;
			}
		}, 1);

		// The playlists strip is created lazily when this header row is first inflated, so
		// playlistsList stays null until then.
		playlistsHeader = new FooterAdapter(new ViewFactory() {
			@Override
			public final Object create(Object parent) {
				ViewGroup parentCasted = (ViewGroup) parent;
				View view = inflater.inflate(R.layout.music_header_scrolling_block, parentCasted, false);
				((TextView) view.findViewById(R.id.music_block_title)).setText(R.string.music_title_playlists);
				view.findViewById(R.id.music_show_all_btn).setOnClickListener(clickHandler);
				playlistsList = (RecyclerView) view.findViewById(R.id.list);
				playlistsList.setHasFixedSize(true);
				playlistsList.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
				playlistsList.setAdapter(playlistsAdapter);
				// Keeps the horizontal strip from passing its scrolls on as nested scrolling to
				// the outer vertical list.
				playlistsList.setNestedScrollingEnabled(false);
				return view;
			}
		}, 2);

		addPlaylistHeader = new FooterAdapter(new ViewFactory() {
			@Override
			public final Object create(Object parent) {
				ViewGroup parentCasted = (ViewGroup) parent;
				TextView view = (TextView) inflater.inflate(R.layout.music_header_add_playlist, parentCasted, false);
				AnimProps.setLeftDrawable(view, R.drawable.ic_list_add_24, R.color.music_action_button_blue);
				// The click goes to clickHandler, which picks the action from the clicked view's
				// id.
				view.setOnClickListener(clickHandler);
				return view;
			}
		}, 3);

		shuffleHeader = new FooterAdapter(new ViewFactory() {
			@Override
			public final Object create(Object parent) {
				ViewGroup parentCasted = (ViewGroup) parent;
				TextView view = (TextView) inflater.inflate(R.layout.music_header_shuffle, parentCasted, false);
				AnimProps.setLeftDrawable(view, R.drawable.ic_shuffle_24, R.color.music_action_button_blue);
				view.setOnClickListener(clickHandler);
				return view;
			}
		}, 4);

		loadingFooter = new FooterAdapter(inflater, R.layout.music_footer_loading, 7);

		// A tap on the menu button opens the track menu; a tap anywhere else in the row plays the
		// track with the whole loaded list as its queue.
		ItemViewHolder.ItemClickListener audioClickListener = new ItemViewHolder.ItemClickListener() {
			@Override
			public final void onClick2(@NonNull View v, @NonNull Object item, int position) {
				MusicTrack audio = (MusicTrack) item;
				if (v.getId() == R.id.audio_menu) {
					new TrackMenuFragment.TrackMenuBuilder(audio, clickHandler, model.getPlaylistModel(), model.getTrackModel(), model.getPlayer()).show(activity);
				} else {
					model.getTrackModel().play(audio, model.getTracks(), model.getPlayer());
				}
			}
		};
		tracksAdapter = new ItemAdapter.AdapterBuilder<MusicTrack>(inflater).
				setLayout(R.layout.music_audio_item1).
				setBinder(new TrackPlayingBinder(model.getTrackModel())).
				setClickListener(audioClickListener).
				addClickListener(R.id.audio_menu, audioClickListener).
				setIdProvider(new IdProvider() {
					@Override
					public final long getId(@NonNull Object item) {
						return ((MusicTrack) item).getStableId();
					}
				}).
				setViewType(6).
				build();

		// Adapters are added in display order, so the notification row sits at the top and the
		// loading footer at the bottom.
		final me.brasavel.appkit.utils.UsableMergeRecyclerAdapter adapter = new me.brasavel.appkit.utils.UsableMergeRecyclerAdapter();
		adapter.setHasStableIds(true);
		adapter.addAdapter(notificationAdapter);
		adapter.addAdapter(playlistsHeader);
		adapter.addAdapter(addPlaylistHeader);
		adapter.addAdapter(shuffleHeader);
		adapter.addAdapter(tracksAdapter);
		adapter.addAdapter(loadingFooter);
		contentList.setAdapter(adapter);

		configHelper = LayoutStateSaver.attach(contentList);
	}

	/**
	 * Adds the given header as one more animator child and registers it as the list's empty view.
	 */
	public MusicView(Context context, AudioModel audioModel, View header) {
		this(context, audioModel);
		addView(header);
		contentList.setEmptyView(header);
	}

	/**
	 * Calls updateState after registering so that changes made while the view was detached are
	 * shown.
	 */
	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		model.addListener(this);
		model.getPlaylistModel().addListener(this);
		model.getTrackModel().addListener(this);
		TrackMenuFragment.attachListener(activity, clickHandler);

		updateState();
	}

	/**
	 * Unregisters everything added in onAttachedToWindow and clears the track menu listener by
	 * passing null.
	 */
	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		model.removeListener(this);
		model.getPlaylistModel().removeListener(this);
		model.getTrackModel().removeListener(this);
		TrackMenuFragment.attachListener(activity, null);
	}

	public final void setHost(@Nullable HostListener hostListener) {
		this.hostListener = hostListener;
	}

	/**
	 * Does nothing if either the playlist or the playlist model's current track is null; otherwise
	 * hands both to playFromPlaylist.
	 */
	public final void addCurrentTrackToPlaylist(@Nullable Playlist playlist) {
		if (playlist == null) return;
		MusicTrack item = model.getPlaylistModel().getCurrentTrack();
		if (item == null) return;
		model.getPlaylistModel().playFromPlaylist(item, playlist);
	}

	private final class MusicClickHandler implements SwipeRefreshLayout.OnRefreshListener, OnClickListener, ActionSheetFragment.ActionHandler, EndlessScrollListener.OnEndReachedListener {
		@Override
		public final boolean handle(@NonNull Context context, @NonNull Object item, int res) {
			MusicTrack audio = (MusicTrack) item;
			switch (res) {
				case R.id.music_action_add_to_playlist:
					// Remember the track; the host then lets the user pick a playlist
					model.getPlaylistModel().play(audio);
					if (hostListener != null) hostListener.onHostAction();
					return true;
				case R.id.music_action_play_similar:
					model.getTrackModel().playSimilar(getContext(), audio, model.getPlayer());
					return true;
			}
			return false;
		}

		@Override
		public final void onClick(View v) {
			switch (v.getId()) {
				case R.id.music_add_playlist_btn:
					new EditPlaylistFragment.Builder().open(activity);
					break;
				case R.id.music_show_all_btn:
					new PlaylistsFragment.Builder().setTrackCount(model.getTrackCount()).open(activity);
					break;
				case R.id.music_shuffle_btn:
					model.playAll(v.getContext());
					break;
				case R.id.error_retry:
					reload();
					break;
			}
		}

		@Override
		public final void onRefresh() {
			model.reload();
		}

		@Override
		public final void onEndReached() {
			if (model.hasMore()) model.loadMore();
		}
	}

	/**
	 * A null track list means nothing is loaded yet. If the model holds an error, the error view
	 * is shown; otherwise the progress view is shown and a reload starts, and the method returns
	 * before touching the adapters. For example, with no playlists, an editable model and three
	 * tracks, the playlists header is hidden while the add-playlist and shuffle buttons are shown.
	 */
	private void updateState() {
		List<MusicTrack> tracks = model.getTracks();
		if (tracks == null) {
			if (model.getError() != null) {
				setDisplayedChild(indexOfChild(errorView.getView()));
			} else {
				setDisplayedChild(indexOfChild(progressView));
				model.reload();
				return;
			}
		} else {
			setDisplayedChild(indexOfChild(refreshLayout));
			if (refreshLayout.isRefreshing()) refreshLayout.setRefreshing(false);

			List<Playlist> playlists = model.getPlaylists();
			// Assumes getPlaylists is non-null whenever tracks are loaded.
			boolean playlistsAvailable = !playlists.isEmpty();
			playlistsHeader.setVisible(playlistsAvailable);
			addPlaylistHeader.setVisible(!playlistsAvailable && model.isEditable() && !tracks.isEmpty());
			shuffleHeader.setVisible(!tracks.isEmpty());
			loadingFooter.setVisible(model.hasMore());

			// The notification row appears only for an editable model that has at least one
			// notification.
			setNotificationShown(model.getNotifications() != null && !model.getNotifications().isEmpty() && model.isEditable());

			playlistsAdapter.setItems(playlists);
			tracksAdapter.setItems(tracks);
		}
	}

	private void setNotificationShown(boolean shown) {
		notificationAdapter.setShown(shown);
	}

	/**
	 * Holds at most one row. Because shown starts as true, the row counts as present until the
	 * first setShown(false).
	 */
	private static final class NotificationAdapter extends UsableRecyclerView.Adapter {
		private final LayoutInflater inflater;
		private final Function1<UserNotification, Unit> hideCallback;
		private AudioModel model;
		private boolean shown = true;
		private final int type;

		private NotificationAdapter(LayoutInflater inflater, AudioModel model, Function1<UserNotification, Unit> hideCallback, int type) {
			this.inflater = inflater;
			this.model = model;
			this.hideCallback = hideCallback;
			this.type = type;
		}

		@Override
		public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			View view = inflater.inflate(R.layout.music_user_notification, parent, false);
			ActionUserNotificationView notificationView = (ActionUserNotificationView)view.findViewById(R.id.notification);

			if (model.getNotifications() != null) {
				UserNotification userNotification = model.getNotifications().get(0);
				notificationView.setNotification(userNotification);
			}
			notificationView.setOnHideCallback(hideCallback);
			return new UsableRecyclerView.ViewHolder(view);
		}

		@Override
		public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		}

		/**
		 * Notifies only on a real change. Position 0 is used because this adapter's single row is
		 * always at index 0.
		 */
		public final void setShown(boolean shown) {
			if (shown != this.shown) {
				this.shown = shown;
				if (this.shown)
					notifyItemInserted(0);
				else
					notifyItemRemoved(0);
			}
		}

		@Override
		public final int getItemViewType(int position) {
			return type;
		}

		@Override
		public final long getItemId(int position) {
			// Negates the view type, so the row's id is -1 for type 1.
			return -type;
		}

		@Override
		public final int getItemCount() {
			return shown ? 1 : 0;
		}
	}

	@Override
	public final void onDataChanged(@NonNull AudioModel model) {
		updateState();
	}

	/**
	 * Clears the refresh spinner in every case. The error screen, with the action bound to it,
	 * replaces the content only if no tracks were ever loaded; otherwise the existing list stays
	 * visible.
	 */
	@Override
	public final void onLoadFailed(@NonNull AudioModel model, @NonNull ViewAction action) {
		if (refreshLayout.isRefreshing())
			refreshLayout.setRefreshing(false);
		if (model.getTracks() == null) {
			setDisplayedChild(indexOfChild(errorView.getView()));
			action.bindView(errorView.getView());
		}
	}

	/**
	 * Adds only the new page instead of resetting the list, and hides the footer once the model
	 * reports no more pages.
	 */
	@Override
	public final void onTracksAppended(@NonNull AudioModel model, @NonNull List<MusicTrack> tracks) {
		tracksAdapter.append(tracks);
		loadingFooter.setVisible(model.hasMore());
	}

	/**
	 * Errors and player events arrive as ViewAction objects that are attached to this view's
	 * context rather than handled here.
	 */
	@Override
	public final void onError(@NonNull ViewAction action) {
		action.attach(getContext());
	}

	/**
	 * The new playlist goes to the front of the strip, and then header visibility is recomputed.
	 */
	@Override
	public final void onPlaylistAdded(@NonNull Playlist playlist) {
		playlistsAdapter.prependAll(0, Collections.singletonList(playlist));
		updateAddPlaylistVisibility();
	}

	@Override
	public final void onPlaylistRemoved(@NonNull Playlist playlist) {
		playlistsAdapter.removeItem(playlist);
		updateAddPlaylistVisibility();
	}

	/**
	 * Applies the same rule as updateState, but reads the adapters' current counts instead of the
	 * model's lists, because single inserts and removals do not run updateState.
	 */
	private void updateAddPlaylistVisibility() {
		int count = playlistsAdapter.getItemCount();
		boolean playlistsAvailable = count > 0;
		playlistsHeader.setVisible(playlistsAvailable);
		addPlaylistHeader.setVisible(!playlistsAvailable && model.isEditable() && tracksAdapter.getItemCount() > 0);
	}

	/**
	 * Shows a confirmation toast and puts the changed track at the top of the list.
	 */
	@Override
	public final void onTrackChanged(@NonNull MusicTrack audio) {
		ToastUtils.showToast(R.string.music_toast_audio_addition_done);
		tracksAdapter.prependAll(0, Collections.singletonList(audio));
	}

	@Override
	public final void onPlayerStateChanged(@NonNull ViewAction action) {
		action.attach(getContext());
	}

	/**
	 * Removes the started track from this list's rows.
	 */
	@Override
	public final void onTrackStarted(@NonNull MusicTrack track) {
		tracksAdapter.removeItem(track);
	}

	@Override
	public final void onPlaybackError(@NonNull ViewAction action) {
		action.attach(getContext());
	}

	@Override
	public final void onPlaylistLoaded(@NonNull Playlist playlist) {
		ToastUtils.showToast(getResources().getString(R.string.music_toast_audio_addition_to_playlist_done, new Object[]{playlist.title}));
	}

	@Override
	public final void onPlaybackProgress(@NonNull ViewAction action) {
		action.attach(getContext());
	}

	@Override
	public final void onPlaybackStopped(@NonNull ViewAction action) {
		action.attach(getContext());
	}

	/**
	 * Stopping, pausing and playing all redraw the visible track rows.
	 */
	@Override
	public final void onStopped2() {
		refreshVisibleTracks();
	}

	@Override
	public final void onPaused() {
		refreshVisibleTracks();
	}

	@Override
	public final void onPlaying() {
		refreshVisibleTracks();
	}

	/**
	 * Only holders attached to the screen with view type 6 are rebound, so track rows redraw for
	 * the new player state without notifying the whole merged adapter.
	 */
	private void refreshVisibleTracks() {
		int count = contentList.getChildCount();
		for (int i = 0; i < count; i++) {
			RecyclerView.ViewHolder holder = contentList.findContainingViewHolder(contentList.getChildAt(i));
			if (holder != null && holder.getItemViewType() == 6) {
				((ItemViewHolder<?>)holder).rebind();
			}
		}
	}

	/**
	 * Does nothing until the playlists header has created the strip. Only visible playlist rows
	 * whose stable id equals the playlist's id are rebound with the updated object.
	 */
	@Override
	public final void onPlaylistUpdated(@NonNull Playlist playlist) {
		if (playlistsList != null) {
			int count = playlistsList.getChildCount();
			for (int i = 0; i < count; i++) {
				RecyclerView.ViewHolder holder = playlistsList.findContainingViewHolder(playlistsList.getChildAt(i));
				if (holder != null && holder.getItemViewType() == 5 && holder.getItemId() == playlist.getId()) {
					((ItemViewHolder) holder).bindItem(playlist);
				}
			}
		}
	}

	@Override
	public final void onPlaylistTrackAdded(@NonNull Playlist playlist, @NonNull MusicTrack track) {

	}
}
