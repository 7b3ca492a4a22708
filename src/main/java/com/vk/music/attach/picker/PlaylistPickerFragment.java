/*
 * Shows a searchable list of playlists inside the attach host, backed by a PlaylistSearchProvider
 * that is obtained in onCreate and released in onDestroy. Debounced typing from the base class
 * calls onSearchRequested, which shows the loader and asks the provider to load. The provider
 * reports back through the listener methods, which either append a page or call updateContent.
 * updateContent picks the one adapter the host shows: loader, error, empty text, or a merged list
 * of own playlists, a caption, global playlists and a loading footer. The listener is added in
 * onViewCreated and removed in onReleaseViews.
 */
package com.vk.music.attach.picker;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.util.AppResources;
import com.vk.core.util.CollectionUtils;
import com.vk.core.util.KeyboardUtils;
import com.vk.music.attach.model.PlaylistSearchProvider;
import com.vk.music.attach.stats.AttachMarker;
import com.vk.music.dto.Playlist;
import com.vk.music.dto.PlaylistLink;
import com.vk.music.dto.PlaylistSearchResult;
import com.vk.music.view.adapter.FooterAdapter;
import com.vk.music.view.adapter.IdProvider;
import com.vk.music.view.adapter.ItemAdapter;
import com.vk.music.view.adapter.ItemViewHolder;
import com.vk.music.view.adapter.PlaylistSnippetBinder;

import sova.x.R;
import sova.x.functions.ViewFactory;

public final class PlaylistPickerFragment extends SearchFragmentBase implements PlaylistSearchProvider.PlaylistSearchListener {
	/**
	 * Non-null from onCreate until onDestroy, and shared by every callback below, so none of them
	 * may run outside that window.
	 */
	PlaylistSearchProvider searchProvider;
	FooterAdapter loaderAdapter;
	FooterAdapter footerAdapter;
	FooterAdapter errorAdapter;
	FooterAdapter emptyAdapter;
	ItemAdapter<Playlist> playlistAdapter;
	FooterAdapter captionAdapter;
	ItemAdapter<Playlist> globalPlaylistAdapter;
	/**
	 * Merges, in order, own playlists, the global-search caption, global playlists and the loading
	 * footer; error, empty and loader adapters are shown on their own instead.
	 */
	me.brasavel.appkit.utils.UsableMergeRecyclerAdapter resultsAdapter;

	@Override
	protected final void onSearchRequested() {
		// The loader appears at once; updateContent replaces it once the provider reports a result
		// or an error.
		getAttachHost().setAdapter(this.loaderAdapter);
		this.searchProvider.setQuery(getQuery());
		this.searchProvider.load();
	}

	@Override
	protected final void onSearchCleared() {
		// Runs when the field holds no graphic character, so clearing the query closes the picker.
		finish();
	}

	@Override
	public final void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the adapters built in onViewCreated, so the null check
		// there skips rebuilding them when the view is recreated.
		setRetainInstance(true);
		// Paired with the release (openScreen(class)) in onDestroy; the provider is held from onCreate
		// to onDestroy.
		this.searchProvider = (PlaylistSearchProvider) getAttachHost().openScreen(PlaylistSearchProvider.class, null);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		this.searchProvider = null;
		getAttachHost().openScreen(PlaylistSearchProvider.class);
	}

	@Override
	protected final void onViewCreated(@Nullable Bundle savedInstanceState) {
		super.onViewCreated(savedInstanceState);
		if (this.resultsAdapter == null) {
			final LayoutInflater inflater = LayoutInflater.from(getContext());
			final ItemAdapter.AdapterBuilder<Playlist> adapterBuilder = new ItemAdapter.AdapterBuilder<Playlist>(inflater)
					.setLayout(R.layout.music_playlist_item1).setViewCreated(new ItemViewHolder.ViewHolderBuilder.ViewCreatedListener() {
				@Override
				public final void onViewCreated(View itemView) {
					// The per-item menu is hidden because this list only picks a playlist.
					itemView.findViewById(R.id.playlist_menu).setVisibility(View.GONE);
				}
			}).setBinder(new PlaylistSnippetBinder(AppResources.from(getContext()))).setClickListener(new ItemViewHolder.ItemClickListener<Playlist>() {
				@Override
				public final void onClick2(@NonNull View view, @NonNull Playlist item, int position) {
					Playlist playlist = item;
					// A playlist with an original is opened as that original, with followLink
					// pointing back at the copy. For example, a copy with id 5 and owner 10 of an
					// original with id 7 and owner 20 opens as id 7, owner 20, isFollowing true,
					// followLink (5, 10).
					if (playlist.original != null) {
						Playlist playlistWithHeader = new Playlist(playlist);
						playlistWithHeader.id = playlist.original.id;
						playlistWithHeader.ownerId = playlist.original.ownerId;
						playlistWithHeader.accessKey = playlist.original.accessKey;
						playlistWithHeader.original = null;
						playlistWithHeader.isFollowing = true;
						playlistWithHeader.followLink = new PlaylistLink(playlist.id, playlist.ownerId);
						playlist = playlistWithHeader;
					}
					Bundle args = new Bundle();
					args.putParcelable("PlaylistMusicController.arg.playlist", playlist);
					openScreen(PlaylistMusicController.class, args);
				}
			}).setViewType(2).setIdProvider(new IdProvider() {
				@Override
				public final long getId(@NonNull Object item) {
					Playlist playlist = (Playlist) item;
					// Ids come from getUniqueId to match setHasStableIds(true) on the merged
					// adapter.
					return playlist.getUniqueId();
				}
			});
			this.resultsAdapter = new me.brasavel.appkit.utils.UsableMergeRecyclerAdapter();
			this.resultsAdapter.setHasStableIds(true);
			this.playlistAdapter = adapterBuilder.build();
			this.resultsAdapter.addAdapter(this.playlistAdapter);
			this.captionAdapter = new FooterAdapter(new ViewFactory() {
				@Override
				public final Object create(Object viewGroupObj) {
					ViewGroup viewGroup = (ViewGroup) viewGroupObj;
					final TextView caption = (TextView) inflater.inflate(R.layout.music_caption, viewGroup, false);
					caption.setText(R.string.music_caption_global_search);
					return caption;
				}
			}, 1);
			this.resultsAdapter.addAdapter(this.captionAdapter);
			this.globalPlaylistAdapter = adapterBuilder.build();
			this.resultsAdapter.addAdapter(this.globalPlaylistAdapter);
			this.footerAdapter = new FooterAdapter(inflater, R.layout.music_footer_loading, 3);
			this.resultsAdapter.addAdapter(this.footerAdapter);
			// These three adapters are never added to resultsAdapter; updateContent passes each
			// alone to setAdapter.
			this.errorAdapter = new FooterAdapter(new ErrorViewFactory(this, inflater), 0);
			this.emptyAdapter = new FooterAdapter(new ViewFactory() {
				@Override
				public final Object create(Object viewGroupObj) {
					ViewGroup viewGroup = (ViewGroup) viewGroupObj;
					final View root = inflater.inflate(R.layout.appkit_empty, viewGroup, false);
					final TextView emptyText;
					(emptyText = (TextView) root.findViewById(R.id.empty_text)).setText(R.string.music_playlists_search_empty_text);
					return root;
				}
			}, 0);
			this.loaderAdapter = new FooterAdapter(inflater, R.layout.music_loader, 0);
		}
		getAttachHost().onBackClick().setImageResource(R.drawable.ic_back_24);
		getAttachHost().onCloseClick().setImageResource(R.drawable.picker_ic_close_24);
		getAttachHost().onCloseClick().setVisibility(View.VISIBLE);
		getAttachHost().onReleaseViews().setVisibility(View.GONE);
		getAttachHost().getSearchField().setVisibility(View.VISIBLE);
		getAttachHost().getSearchField().setHint(R.string.music_hint_playlist_search);
		// Re-syncs the provider with the current field text, then updateContent shows the
		// provider's existing state without waiting for a callback.
		this.searchProvider.setQuery(getQuery());
		this.searchProvider.addListener(this);
		updateContent();
		KeyboardUtils.showKeyboard(getAttachHost().getSearchField());
	}

	@Override
	public final void onStart() {
		super.onStart();
		// Every start reloads with the provider's current query.
		this.searchProvider.load();
	}

	@Override
	protected final void onReleaseViews() {
		super.onReleaseViews();
		// Stops the provider from calling updateContent or appending into adapters once the views
		// are gone.
		this.searchProvider.removeListener(this);
	}

	@Override
	public final boolean onBackPressed() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("Search.expanded", false);
		// The bundle asks the replacing screen to open with search collapsed; returning true marks
		// the back press as handled.
		getAttachHost().replaceScreen(AttachMarker.class, bundle);
		finish();
		return true;
	}

	@Override
	protected final void onBackClick() {
		super.onBackClick();
		Bundle bundle = new Bundle();
		bundle.putBoolean("Search.expanded", false);
		getAttachHost().replaceScreen(AttachMarker.class, bundle);
		finish();
	}

	@Override
	protected final void onCloseClick() {
		super.onCloseClick();
		finish();
	}

	@Override
	protected final void onRefresh2() {
		super.onRefresh2();
		this.searchProvider.load();
	}

	@Override
	protected final void onEndReached() {
		super.onEndReached();
		// Skips loadMore once the provider reports no further pages.
		if (this.searchProvider.canLoadMore()) {
			this.searchProvider.loadMore();
		}
	}

	/**
	 * The result and error decide the state: no result and no error shows the loader, no result
	 * with an error shows the error, an empty result shows the empty text, otherwise the lists are
	 * filled. Each branch compares with what getAttachHost().onRefresh2() returns, so setAdapter
	 * runs only when the shown adapter changes.
	 */
	private void updateContent() {
		PlaylistSearchResult result = this.searchProvider.getResult();
		if (result == null) {
			if (this.searchProvider.getError() == null) {
				if (getAttachHost().onRefresh2() != this.loaderAdapter) {
					getAttachHost().setAdapter(this.loaderAdapter);
				}
			} else if (getAttachHost().onRefresh2() != this.errorAdapter) {
				getAttachHost().setAdapter(this.errorAdapter);
			}
		} else {
			// Any result, even an empty one, ends the loading indicator.
			getAttachHost().setLoading(false);
			if (result.isEmpty()) {
				if (getAttachHost().onRefresh2() != this.emptyAdapter) {
					getAttachHost().setAdapter(this.emptyAdapter);
				}
			} else {
				this.footerAdapter.setVisible(this.searchProvider.canLoadMore());
				this.playlistAdapter.setItems(result.getPlaylists());
				// With 3 own and 0 global playlists, the caption is hidden and the global list is
				// empty, so only own items and maybe the footer show.
				this.captionAdapter.setVisible(!CollectionUtils.isEmpty(result.getGlobalPlaylists()));
				this.globalPlaylistAdapter.setItems(result.getGlobalPlaylists());
				if (getAttachHost().onRefresh2() != this.resultsAdapter) {
					getAttachHost().setAdapter(this.resultsAdapter);
				}
			}
		}
	}

	@Override
	public final void onSearchStateChanged() {
		updateContent();
	}

	@Override
	public final void onSearchRefresh() {
		updateContent();
	}

	@Override
	public final void onSearchResult(@NonNull PlaylistSearchProvider provider, @NonNull PlaylistSearchResult result) {
		// A page only appends non-empty lists. A page with 20 own and 0 global playlists grows
		// only playlistAdapter, and the footer then follows canLoadMore.
		if (!CollectionUtils.isEmpty(result.getPlaylists())) {
			this.playlistAdapter.append(result.getPlaylists());
		}
		if (!CollectionUtils.isEmpty(result.getGlobalPlaylists())) {
			this.globalPlaylistAdapter.append(result.getGlobalPlaylists());
		}
		this.footerAdapter.setVisible(provider.canLoadMore());
	}
}
