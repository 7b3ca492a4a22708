/*
 * Loads a playlist's tracks page by page into the picker's shared list, using the host's toolbar
 * and adapter slot. The first page swaps the host's adapter from a loader to the tracks, or to an
 * error section whose retry calls load again; later pages are appended to the same adapter. The
 * fragment is retained, so its adapters, offset and paging flag outlive a recreated view, and
 * onViewCreated reloads only when nothing has arrived yet.
 */
package com.vk.music.attach.picker;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;

import com.vk.music.dto.Playlist;
import com.vk.music.view.adapter.FooterAdapter;
import com.vk.music.view.adapter.ItemAdapter;

import io.reactivex.disposables.Disposable;
import sova.x.R;
import sova.x.api.audio.PlaylistTracks;
import sova.x.audio.MusicTrack;

/**
 * A playlist's tracks in the picker, to check as the other screens' tracks; its title shows in the
 * host's title. The playlist comes under "PlaylistMusicController.arg.playlist".
 */
public final class PlaylistMusicController extends BaseAttachFragment {

    private static final int PAGE = 100;

    Playlist playlist;
    ItemAdapter<MusicTrack> tracksAdapter;
    FooterAdapter loaderAdapter;
    FooterAdapter errorAdapter;
    private Disposable request;
    private int offset;
    private boolean hasMore = true;

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining keeps the loaded tracks and offset when the activity is recreated.
        setRetainInstance(true);
        playlist = getArguments().getParcelable("PlaylistMusicController.arg.playlist");
    }

    @Override
    protected final void onViewCreated(@Nullable Bundle savedInstanceState) {
        super.onViewCreated(savedInstanceState);
        // Adapters are built once; a retained instance reuses them with a new view.
        if (tracksAdapter == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            tracksAdapter = AttachAdapters.createTrackSection(inflater, getAttachHost(), 0);
            loaderAdapter = AttachAdapters.createLoaderSection(inflater);
            errorAdapter = AttachAdapters.createErrorSection(inflater, this::load);
        }
        getAttachHost().onBackClick().setImageResource(R.drawable.ic_back_24);
        getAttachHost().onCloseClick().setImageResource(R.drawable.picker_ic_close_24);
        getAttachHost().onReleaseViews().setVisibility(View.VISIBLE);
        getAttachHost().onReleaseViews().setText(playlist.title);
        getAttachHost().getSearchField().setVisibility(View.GONE);
        // offset 0 means no track has arrived, an empty first page included, so the load starts
        // over; otherwise the loaded list is shown again.
        if (offset == 0) {
            load();
        } else {
            getAttachHost().setAdapter(tracksAdapter);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (request != null) {
            request.dispose();
        }
    }

    private void load() {
        // One request at a time; onRefresh2 disposes and clears the running one first so this
        // guard lets the reload through.
        if (request != null) return;
        // Only the first page replaces the list with the loader; later pages load under the
        // visible tracks.
        if (offset == 0) {
            getAttachHost().setAdapter(loaderAdapter);
        }
        request = new PlaylistTracks.Builder(playlist.id, playlist.ownerId).setAccessKey(playlist.accessKey)
                .setOffset(offset).setCount(PAGE).build().toUiObservable()
                .subscribe(result -> {
                    request = null;
                    getAttachHost().setLoading(false);
                    if (offset == 0) {
                        // setItems on the first page replaces earlier items, which a refresh
                        // needs.
                        tracksAdapter.setItems(result.tracks);
                        getAttachHost().setAdapter(tracksAdapter);
                    } else {
                        tracksAdapter.append(result.tracks);
                    }
                    // offset advances only after the items are placed, so the branch above still
                    // sees 0 on the first page.
                    offset += result.tracks.size();
                    hasMore = result.tracks.hasMore();
                }, e -> {
                    request = null;
                    getAttachHost().setLoading(false);
                    // A later page failing leaves the shown tracks, offset and hasMore alone, so
                    // the next end-of-list event retries it.
                    if (offset == 0) {
                        getAttachHost().setAdapter(errorAdapter);
                    }
                });
    }

    @Override
    protected final void onRefresh2() {
        if (request != null) {
            request.dispose();
            request = null;
        }
        // Back to offset 0 makes load show the loader and replace the items.
        offset = 0;
        load();
    }

    @Override
    protected final void onEndReached() {
        // offset > 0 keeps end-of-list events from paging before the first page has landed.
        if (hasMore && offset > 0) {
            load();
        }
    }

    @Override
    protected final void onBackClick() {
        finish();
    }

    @Override
    protected final void onCloseClick() {
        finish();
    }

    @Override
    public final boolean onBackPressed() {
        // Returning true tells the host the press was handled, so it does not run its own back
        // handling.
        finish();
        return true;
    }
}
