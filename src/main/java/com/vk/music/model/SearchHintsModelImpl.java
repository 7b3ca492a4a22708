/*
 * Keeps the search screen's three query lists: up to five recent queries stored in
 * SharedPreferences under keys rec0 to rec4, newest first, plus popular queries and hints fetched
 * from the API. loadPopular and loadHints each start at most one request, and its callback fills
 * the field, clears the request and notifies listeners. Recent queries are read from preferences
 * on first use; only popular queries and hints go into the saved Bundle.
 */
package com.vk.music.model;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.vk.core.util.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import sova.api.ApiRequest2;
import sova.x.api.audio.AudioGetPopularQueries;
import sova.x.api.audio.AudioGetSearchHints;

public final class SearchHintsModelImpl extends ObservableModel<SearchHintsModel.SearchHintsListener> implements SearchHintsModel {
    private final SharedPreferences prefs;
    private LinkedList<String> recentQueries;
    ArrayList<String> popularQueries, hints;
    ApiRequest2 popularRequest = null, hintsRequest = null;

    @Override
    public final void addListener(@NonNull SearchHintsListener listener) {
        addObserver(listener);
    }

    @Override
    public final void removeListener(@NonNull SearchHintsListener listener) {
        removeObserver(listener);
    }

    public SearchHintsModelImpl(@NonNull SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    @NonNull
    public final List<String> getRecentQueries() {
        if (recentQueries == null) {
            loadRecent();
        }
        return recentQueries;
    }

    private void loadRecent() {
        recentQueries = new LinkedList<>();
        // Reading stops at the first missing key, so if rec1 is absent, rec2 onward is ignored
        // even when present.
        for (int i = 0; i < 5; i++) {
            final String q = prefs.getString("rec" + i, null);
            if (q != null) {
                recentQueries.add(q);
            } else {
                break;
            }
        }
    }

    @Override
    public final void addRecentQuery(@NonNull String query) {
        if (recentQueries == null) loadRecent();

        final int itemPosition = recentQueries.indexOf(query);
        // A repeated query moves to the front instead of appearing twice, e.g. [a, b, c] plus b
        // gives [b, a, c].
        if (itemPosition != -1) {
            recentQueries.push(recentQueries.remove(itemPosition));
        } else {
            // At five entries the oldest, at the end, is dropped before the new one is pushed to
            // the front, so the list stays at five or fewer.
            if (CollectionUtils.sizeOf(recentQueries) == 5) {
                recentQueries.pollLast();
            }
            recentQueries.push(query);
        }

        // Every entry is rewritten from rec0 in list order, matching the order loadRecent reads
        // back.
        SharedPreferences.Editor editor = prefs.edit();
        int id = 0;
        for (String val : recentQueries) {
            editor.putString("rec" + (id++), val);
        }
        editor.apply();

        notifyObservers(new Notifier<SearchHintsListener>() {
            @Override
            public final void notifyObserver(SearchHintsListener l) {
                l.onRecentChanged();
            }
        });
    }

    @Override
    public final void clearRecentQueries() {
        if (recentQueries != null) recentQueries.clear();
        // This clears every key in these preferences, not only the rec keys.
        prefs.edit().clear().apply();
    }

    @Override
    @Nullable
    public final List<String> getPopularQueries() {
        return popularQueries;
    }

    @Nullable
    @Override
    public final List<String> getHints() {
        return hints;
    }

    @Override
    public final void loadPopular() {
        if (popularRequest != null) return;

        popularRequest = new AudioGetPopularQueries(20).setCallback(new PopularCallback(this)).exec();
    }

    @Override
    public final void loadHints(@NonNull String query) {
        // A hints call while another is pending is ignored even for a different query, so the
        // earlier query's hints arrive.
        if (hintsRequest != null) return;

        hintsRequest = new AudioGetSearchHints(query).setCallback(new HintsCallback(this)).exec();
    }

    @Override
    public final void restoreState(@NonNull Bundle state) {
        popularQueries = state.getStringArrayList("popular");
        hints = state.getStringArrayList("hints");
    }

    @Override
    @NonNull
    public final Bundle saveState() {
        final Bundle bundle = new Bundle();
        bundle.putStringArrayList("popular", popularQueries);
        bundle.putStringArrayList("hints", hints);
        return bundle;
    }

    @Override
    public final void onResume() {
        // Pending requests are cancelled and forgotten so the next load call can start a new one.
        if (popularRequest != null) popularRequest.cancel();
        if (hintsRequest != null) hintsRequest.cancel();
        popularRequest = hintsRequest = null;
    }
}
