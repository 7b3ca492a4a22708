/*
 * Runs the music picker's track search and keeps its latest state, the query, result, error and
 * global paging position, for listeners to read when notified on the main thread. A load replaces
 * any running request; paging works only after a load has succeeded, one request at a time.
 */
package com.vk.music.attach.presenter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.music.dto.MusicSearchResult;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import sova.x.api.audio.AudioSearch;
import sova.x.audio.MusicTrack;
import sova.x.data.VKList;

/**
 * The music picker's track search: load() searches the query in the user's own music and in the
 * global search; loadMore() appends the next page of the global search.
 */
public final class SearchPresenter {

    public interface Listener {
        void onSearchUpdated();

        void onSearchFailed();

        void onSearchResult(@NonNull SearchPresenter presenter, @NonNull MusicSearchResult result);
    }

    private static final int PAGE = 50;

    private final List<Listener> listeners = new ArrayList<>();
    private String query = "";
    private MusicSearchResult result;
    private Throwable error;
    private int offset;
    private int total;
    private Disposable request;

    public void setQuery(@NonNull String query) {
        this.query = query;
    }

    public void load() {
        cancel();
        // The own and global searches run together and a result comes only when both succeed; the
        // query goes unchanged to both, and the call with true becomes the own part.
        request = Observable.zip(new AudioSearch(query, true, 0, PAGE).toObservable(),
                new AudioSearch(query, false, 0, PAGE).toObservable(),
                (own, global) -> {
                    // total and offset drive hasMore(): with total 130 and a first page of 50,
                    // pages of 50 and 30 follow until offset equals 130.
                    total = global.getTotal();
                    offset = global.size();
                    return new MusicSearchResult(new ArrayList<>(own), new ArrayList<>(global));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    request = null;
                    result = r;
                    error = null;
                    // Notified over a copy so a listener can unregister itself inside the
                    // callback.
                    for (Listener l : new ArrayList<>(listeners)) l.onSearchUpdated();
                }, e -> {
                    request = null;
                    // A failed load drops the previous result, which also blocks loadMore until
                    // the next successful load.
                    result = null;
                    error = e;
                    for (Listener l : new ArrayList<>(listeners)) l.onSearchFailed();
                });
    }

    public void loadMore() {
        // Skips while a load or page is running and before any result exists.
        if (request != null || result == null) return;
        request = new AudioSearch(query, false, offset, PAGE).toUiObservable()
                .subscribe((VKList<MusicTrack> page) -> {
                    request = null;
                    offset += page.size();
                    // The stored result takes the page in place; listeners get only the added
                    // tracks, with an empty own list.
                    result.getGlobalTracks().addAll(page);
                    MusicSearchResult added = new MusicSearchResult(new ArrayList<>(), new ArrayList<>(page));
                    for (Listener l : new ArrayList<>(listeners)) l.onSearchResult(this, added);
                }, e -> {
                    request = null;
                    // The result and offset stay, so a later loadMore asks for the same page
                    // again.
                    error = e;
                    for (Listener l : new ArrayList<>(listeners)) l.onSearchFailed();
                });
    }

    public boolean hasMore() {
        return offset < total;
    }

    @Nullable
    public MusicSearchResult getResult() {
        return result;
    }

    @Nullable
    public Throwable getError() {
        return error;
    }

    public void addListener(@NonNull Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull Listener listener) {
        listeners.remove(listener);
    }

    private void cancel() {
        if (request != null) {
            request.dispose();
            request = null;
        }
    }
}
