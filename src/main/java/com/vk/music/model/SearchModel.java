/*
 * Holds the search screen's own state (query, mode, tab) and owns three sub-models, the
 * suggestions and two result list models, passing the query, lifecycle calls and saved state down
 * to them. A new query goes to both list models, and onResume and onPause reach all three in the
 * same order. State is saved as one Bundle with a nested Bundle per sub-model and restored from it
 * key by key.
 */
package com.vk.music.model;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * The music search screen: the query, the mode (0 suggestions, 1 results in tabs), the selected tab,
 * the suggestions (recent, popular, hints) and the two result lists: tab 0 searches with the user's
 * own music first, tab 1 searches all music.
 */
public final class SearchModel implements StatefulModel {

    private final SearchHintsModelImpl suggestions;
    private final AudioListModel ownPlaylists;
    private final AudioListModel albums;

    private String query;
    private int mode;
    private int tab;

    public SearchModel(@NonNull SharedPreferences prefs, @Nullable String query, int mode, int tab, boolean performerOnly) {
        // A null query becomes an empty string, which is also what both list models are built
        // with.
        this.query = query != null ? query : "";
        this.mode = mode;
        this.tab = tab;
        suggestions = new SearchHintsModelImpl(prefs);
        ownPlaylists = new AudioListModel(this.query, 2);
        albums = new AudioListModel(this.query, 1);
        ownPlaylists.performerOnly = performerOnly;
        albums.performerOnly = performerOnly;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getTab() {
        return tab;
    }

    public void setTab(int tab) {
        this.tab = tab;
    }

    @NonNull
    public String getQuery() {
        return query;
    }

    /** A new query goes to both result lists, which drop the old results and search again when shown. */
    public void setQuery(@NonNull String query) {
        this.query = query;
        ownPlaylists.setQuery(query);
        albums.setQuery(query);
    }

    @NonNull
    public SearchHintsModel getSuggestionsModel() {
        return suggestions;
    }

    @Nullable
    public MusicBlockModel getOwnPlaylistsModel() {
        return ownPlaylists;
    }

    @Nullable
    public MusicBlockModel getAlbumsModel() {
        return albums;
    }

    @NonNull
    @Override
    public Bundle saveState() {
        Bundle bundle = new Bundle();
        bundle.putString("query", query);
        bundle.putInt("mode", mode);
        bundle.putInt("tab", tab);
        bundle.putBundle("suggestions", suggestions.saveState());
        bundle.putBundle("own", ownPlaylists.saveState());
        bundle.putBundle("all", albums.saveState());
        return bundle;
    }

    @Override
    public void restoreState(@NonNull Bundle state) {
        // Each value falls back to the current one when its key is missing, so a partial Bundle
        // keeps the rest of the state.
        query = state.getString("query", query);
        mode = state.getInt("mode", mode);
        tab = state.getInt("tab", tab);
        // The list models receive the restored query before their own saved Bundles, so setQuery
        // cannot overwrite what their restoreState then sets.
        ownPlaylists.setQuery(query);
        albums.setQuery(query);
        restore(suggestions, state.getBundle("suggestions"));
        restore(ownPlaylists, state.getBundle("own"));
        restore(albums, state.getBundle("all"));
    }

    /**
     * Skips a sub-model whose Bundle is missing, leaving that model as it already is.
     */
    private static void restore(StatefulModel model, @Nullable Bundle state) {
        if (state != null) {
            model.restoreState(state);
        }
    }

    @Override
    public void onResume() {
        suggestions.onResume();
        ownPlaylists.onResume();
        albums.onResume();
    }

    @Override
    public void onPause() {
        suggestions.onPause();
        ownPlaylists.onPause();
        albums.onPause();
    }
}
