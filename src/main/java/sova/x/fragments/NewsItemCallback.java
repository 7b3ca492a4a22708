/*
 * Lets a news-item view ask its host to show messages, add, remove, update, repost or share
 * entries, and to supply the host fragment and its title.
 */
package sova.x.fragments;

import android.app.Fragment;
import android.support.annotation.StringRes;

import sova.x.NewsEntry;

public interface NewsItemCallback {

    void showMessage(@StringRes int resId);

    void updateEntry(NewsEntry feedEntry, boolean animate);

    void updateRange(int startPos, int count);

    void addEntry(NewsEntry feedEntry);

    void removeEntry(NewsEntry feedEntry);

    void repostEntry(NewsEntry newsEntry);

    void shareEntry(NewsEntry newsEntry);

    Fragment getFragment();

    String getTitle();
}
