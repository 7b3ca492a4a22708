/*
 * Contract for the data behind a music search screen: a recent-query list marked non-null, popular
 * queries and hints that may be null until loaded, and a listener with one callback for each list
 * changing.
 */
package com.vk.music.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

public interface SearchHintsModel extends StatefulModel {
    void addListener(@NonNull SearchHintsListener listener);

    void removeListener(@NonNull SearchHintsListener listener);

    @NonNull
    List<String> getRecentQueries();

    void addRecentQuery(@NonNull String query);

    void clearRecentQueries();

    @Nullable
    List<String> getPopularQueries();

    @Nullable
    List<String> getHints();

    void loadPopular();

    void loadHints(@NonNull String query);

    interface SearchHintsListener {
        void onHintsLoaded();

        void onPopularLoaded();

        void onRecentChanged();
    }
}
