package com.vk.music.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.vk.music.model.SearchModel;
import com.vk.music.view.MusicSearchView;
import com.vk.navigation.FragmentLauncher;

/**
 * The music search screen (MusicSearchView over SearchModel). Opened with a query it can start on the
 * results (auto search), on the global tab, and search by the artist's name only.
 */
public class SearchFragment extends DelegatingFragment {

    @NonNull
    @Override
    protected FragmentComponent createDelegate() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        SearchModel model = new SearchModel(
                getActivity().getSharedPreferences("music_search", Context.MODE_PRIVATE),
                args.getString("query"),
                args.getBoolean("auto_search") ? 1 : 0,
                args.getBoolean("global") ? 1 : 0,
                args.getBoolean("artist"));
        return new ModelComponent(new ModelComponent.ViewFactory() {
            @Override
            public View createView(ModelComponent c) {
                return new MusicSearchView(getActivity(), c.<SearchModel>getModel(0));
            }
        }, model);
    }

    public static class Builder extends FragmentLauncher {
        public Builder() {
            super(SearchFragment.class);
        }

        public Builder setQuery(@Nullable String query) {
            args.putString("query", query);
            return this;
        }

        /** Show the results for the query at once instead of the suggestions. */
        public Builder setAutoSearch() {
            args.putBoolean("auto_search", true);
            return this;
        }

        /** Only tracks: the results for the query at once, without the suggestions. */
        public Builder audioOnly() {
            return setAutoSearch();
        }

        /** Open on the tab that searches all music. */
        public Builder global() {
            args.putBoolean("global", true);
            return this;
        }

        /** Match the query against the artist names only. */
        public Builder setArtistMode() {
            args.putBoolean("artist", true);
            return this;
        }
    }
}
