/*
 * Search screen of the music picker. It runs queries through a SearchPresenter and shows one of
 * four things: a loader, an error with retry, an empty message, or a merged list of matching
 * tracks, a caption, global matches and a paging footer. The fragment is retained, so the
 * presenter and every adapter outlive view recreation and are built only once. The presenter calls
 * back through the listener methods, which either redraw the current state from its result or
 * append a newly loaded page. Back, close and clearing the search each end the screen.
 */
package com.vk.music.attach.picker;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.util.CollectionUtils;
import com.vk.music.attach.presenter.SearchPresenter;
import com.vk.music.dto.MusicSearchResult;
import com.vk.music.view.adapter.FooterAdapter;
import com.vk.music.view.adapter.ItemAdapter;

import sova.x.R;
import sova.x.audio.MusicTrack;
import sova.x.functions.Action2;
import sova.x.functions.ViewFactory;
import com.vk.music.attach.stats.AttachMarker;

public final class MusicSearchFragment extends SearchFragmentBase implements SearchPresenter.Listener {

    /**
     * Obtained from the host in onCreate and dropped in onDestroy. This fragment is registered as
     * its listener only while the views exist.
     */
    SearchPresenter presenter;

    /**
     * The merged list shown once there are results. Sections are added in display order, with view
     * types 2, 1, 3 and 4.
     */
    me.brasavel.appkit.utils.UsableMergeRecyclerAdapter resultsAdapter;
    ItemAdapter<MusicTrack> tracksSection;
    FooterAdapter captionAdapter;
    ItemAdapter<MusicTrack> globalTracksSection;
    FooterAdapter footerAdapter;

    /**
     * Each of these is shown alone on the host in place of the merged list, and each has view type
     * 0.
     */
    FooterAdapter loadingAdapter;
    FooterAdapter emptyAdapter;
    FooterAdapter errorAdapter;

    @Override
    protected final void onSearchRequested() {
        // The loader is put up before the new query is set and loading starts.
        getAttachHost().setAdapter(loadingAdapter);
        presenter.setQuery(getQuery());
        presenter.load();
    }

    @Override
    protected final void onSearchCleared() {
        finish();
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the fragment keeps the presenter and adapters across configuration changes;
        // onViewCreated relies on this to skip rebuilding them.
        setRetainInstance(true);
        presenter = (SearchPresenter) getAttachHost().openScreen(SearchPresenter.class, null);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        presenter = null;
        getAttachHost().openScreen(SearchPresenter.class);
    }

    @Override
    protected final void onViewCreated(@Nullable Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);
        // The sections are built only on the first view creation; later view cycles reuse the
        // retained sections and their items.
        if (resultsAdapter == null) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            tracksSection = AttachAdapters.createTrackSection(inflater, getAttachHost(), 2);
            captionAdapter = new FooterAdapter(new ViewFactory() {
                @Override
                public final Object create(Object root) {
                    final ViewGroup viewGroup = (ViewGroup) root;
                    final TextView view = (TextView) inflater.inflate(R.layout.music_caption, viewGroup, false);
                    view.setText(R.string.music_caption_global_search);
                    return view;
                }
            }, 1);
            globalTracksSection = AttachAdapters.createTrackSection(inflater, getAttachHost(), 3);
            footerAdapter = AttachAdapters.createFooterSection(inflater, 4);
            errorAdapter = AttachAdapters.createErrorSection(inflater, new Action2() {
                @Override
                public final void run() {
                    getAttachHost().setAdapter(loadingAdapter);
                    presenter.load();
                }
            });
            emptyAdapter = AttachAdapters.createEmptySection(inflater);
            loadingAdapter = AttachAdapters.createLoaderSection(inflater);
            resultsAdapter = new me.brasavel.appkit.utils.UsableMergeRecyclerAdapter();
            // The two track sections supply ids from each track's unique id.
            resultsAdapter.setHasStableIds(true);
            resultsAdapter.addAdapter(tracksSection);
            resultsAdapter.addAdapter(captionAdapter);
            resultsAdapter.addAdapter(globalTracksSection);
            resultsAdapter.addAdapter(footerAdapter);
        }
        // Sets up the host's shared toolbar for search: the back arrow, the close icon, the view
        // returned by onReleaseViews hidden, and the search field shown with its hint.
        getAttachHost().onBackClick().setImageResource(R.drawable.ic_back_24);
        getAttachHost().onCloseClick().setImageResource(R.drawable.picker_ic_close_24);
        getAttachHost().onReleaseViews().setVisibility(View.GONE);
        getAttachHost().getSearchField().setVisibility(View.VISIBLE);
        getAttachHost().getSearchField().setHint(R.string.music_hint_search);
        // The query and listener are set before updateContent, so the first draw reflects whatever
        // the retained presenter already holds.
        presenter.setQuery(getQuery());
        presenter.addListener(this);
        updateContent();
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Loading starts on every start, including when a retained fragment comes back.
        presenter.load();
    }

    @Override
    protected final void onReleaseViews() {
        super.onReleaseViews();
        // Pairs with addListener in onViewCreated, so presenter callbacks stop once the views are
        // released.
        presenter.removeListener(this);
    }

    @Override
    public final boolean onBackPressed() {
        // Both the back press and the back button pass AttachMarker arguments with Search.expanded
        // set to false before finishing. Returning true marks the press as handled.
        final Bundle args = new Bundle();
        args.putBoolean("Search.expanded", false);
        getAttachHost().replaceScreen(AttachMarker.class, args);
        finish();
        return true;
    }

    @Override
    protected final void onBackClick() {
        super.onBackClick();
        final Bundle args = new Bundle();
        args.putBoolean("Search.expanded", false);
        getAttachHost().replaceScreen(AttachMarker.class, args);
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
        presenter.load();
    }

    @Override
    protected final void onEndReached() {
        super.onEndReached();
        // Another page is requested only while the presenter reports more; otherwise reaching the
        // end of the list does nothing.
        if (presenter.hasMore()) {
            presenter.loadMore();
        }
    }

    /**
     * Picks one of four states from the presenter. No result and no error shows the loader; no
     * result with an error shows the error section; an empty result shows the empty section;
     * otherwise the sections get the result's tracks. setAdapter is called only when the host's
     * onRefresh2() returns a different adapter, so repeated updates in the same state skip it.
     */
    private void updateContent() {
        final MusicSearchResult result = presenter.getResult();
        if (result == null) {
            if (presenter.getError() == null) {
                if (getAttachHost().onRefresh2() != loadingAdapter) {
                    getAttachHost().setAdapter(loadingAdapter);
                }
            } else {
                if (getAttachHost().onRefresh2() != errorAdapter) {
                    getAttachHost().setAdapter(errorAdapter);
                }
            }
        } else {
            // Any result, even an empty one, clears the host's loading flag.
            getAttachHost().setLoading(false);
            if (result.isEmpty()) {
                if (getAttachHost().onRefresh2() != emptyAdapter) {
                    getAttachHost().setAdapter(emptyAdapter);
                }
            } else {
                footerAdapter.setVisible(presenter.hasMore());
                tracksSection.setItems(result.getTracks());
                // The caption is shown only when there are global tracks.
                captionAdapter.setVisible(!CollectionUtils.isEmpty(result.getGlobalTracks()));
                globalTracksSection.setItems(result.getGlobalTracks());
                if (getAttachHost().onRefresh2() != resultsAdapter) {
                    getAttachHost().setAdapter(resultsAdapter);
                }
            }
        }
    }

    @Override
    public final void onSearchUpdated() {
        updateContent();
    }

    @Override
    public final void onSearchFailed() {
        updateContent();
    }

    @Override
    public final void onSearchResult(@NonNull SearchPresenter presenter, @NonNull MusicSearchResult searchResult) {
        if (!CollectionUtils.isEmpty(searchResult.getTracks())) {
            tracksSection.append(searchResult.getTracks());
        }
        if (!CollectionUtils.isEmpty(searchResult.getGlobalTracks())) {
            globalTracksSection.append(searchResult.getGlobalTracks());
        }
        footerAdapter.setVisible(presenter.hasMore());
    }

}
