/*
 * Holds one playlist search at a time for the music picker: the query, the current result or
 * error, and the paging position of the global part. Answers arrive on the main thread, where
 * listeners are told to re-read getResult() or getError(): a refresh after load(), and a result
 * holding only the new page after loadMore().
 */
package com.vk.music.attach.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.music.dto.Playlist;
import com.vk.music.dto.PlaylistSearchResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import sova.x.api.audio.AudioGetPlaylists;
import sova.x.api.audio.AudioSearchPlaylists;
import sova.x.auth.AuthSession;
import sova.x.data.VKList;

/**
 * The music picker's playlist search: load() finds the query in the titles of the user's own
 * playlists and in the global playlist search; loadMore() appends the next global page.
 */
public final class PlaylistSearchProvider {

    public interface PlaylistSearchListener {
        void onSearchStateChanged();

        void onSearchRefresh();

        void onSearchResult(@NonNull PlaylistSearchProvider provider, @NonNull PlaylistSearchResult result);
    }

    private static final int PAGE = 50;

    private final List<PlaylistSearchListener> listeners = new ArrayList<>();
    private String query = "";
    private PlaylistSearchResult result;
    private Throwable error;
    private int offset;
    private int total;
    private Disposable request;

    public void setQuery(@NonNull String query) {
        this.query = query;
    }

    public void load() {
        // A new load replaces one still running, so the older request's callbacks are dropped and
        // cannot overwrite this one.
        if (request != null) request.dispose();
        // Lowercased once with the default locale, as the titles are below; an empty query is
        // contained in every title, so then all own playlists that have a title match.
        final String q = query.toLowerCase(Locale.getDefault());
        // zip waits for both requests and fails if either fails; the own list is asked for its
        // first 200 playlists only, while the global search gets the query as typed.
        request = Observable.zip(new AudioGetPlaylists(AuthSession.getCurrent().getUserId(), 0, 200).toObservable(),
                new AudioSearchPlaylists(query, 0, PAGE).toObservable(),
                (own, global) -> {
                    ArrayList<Playlist> matching = new ArrayList<>();
                    for (Playlist p : own) {
                        if (p.title != null && p.title.toLowerCase(Locale.getDefault()).contains(q)) matching.add(p);
                    }
                    // The global total and the received count set up paging: total 120 with 50
                    // received keeps canLoadMore() true until pages of 50 and 20 bring offset to
                    // 120.
                    total = global.getTotal();
                    offset = global.size();
                    return new PlaylistSearchResult(matching, new ArrayList<>(global));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    request = null;
                    result = r;
                    error = null;
                    // Listeners are iterated over a copy so one may add or remove listeners while
                    // being notified.
                    for (PlaylistSearchListener l : new ArrayList<>(listeners)) l.onSearchRefresh();
                }, e -> {
                    request = null;
                    result = null;
                    error = e;
                    for (PlaylistSearchListener l : new ArrayList<>(listeners)) l.onSearchStateChanged();
                });
    }

    public void loadMore() {
        // Nothing to extend before the first load succeeds, and only one request runs at a time.
        if (request != null || result == null) return;
        request = new AudioSearchPlaylists(query, offset, PAGE).toUiObservable()
                .subscribe((VKList<Playlist> page) -> {
                    request = null;
                    offset += page.size();
                    // The stored result grows in place, while listeners get a result holding just
                    // the new page and no own playlists.
                    result.getGlobalPlaylists().addAll(page);
                    PlaylistSearchResult added = new PlaylistSearchResult(new ArrayList<>(), new ArrayList<>(page));
                    for (PlaylistSearchListener l : new ArrayList<>(listeners)) l.onSearchResult(this, added);
                }, e -> {
                    request = null;
                    // A failed page keeps the result and offset, so a later loadMore asks for the
                    // same page.
                    error = e;
                    for (PlaylistSearchListener l : new ArrayList<>(listeners)) l.onSearchStateChanged();
                });
    }

    public boolean canLoadMore() {
        return offset < total;
    }

    @Nullable
    public PlaylistSearchResult getResult() {
        return result;
    }

    @Nullable
    public Throwable getError() {
        return error;
    }

    public void addListener(@NonNull PlaylistSearchListener listener) {
        listeners.add(listener);
    }

    public void removeListener(@NonNull PlaylistSearchListener listener) {
        listeners.remove(listener);
    }
}
