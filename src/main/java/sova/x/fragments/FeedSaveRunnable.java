/*
 * Runnable that passes its list of feed entries to FeedCache.saveEntries when run, so the save can
 * be run on another thread.
 */
package sova.x.fragments;

import java.util.ArrayList;

import sova.app.cache.FeedCache;

final class FeedSaveRunnable implements Runnable {
    final NewsFragment fragment;
    final ArrayList list;

    FeedSaveRunnable(NewsFragment newsFragment, ArrayList arrayList) {
        this.fragment = newsFragment;
        this.list = arrayList;
    }

    @Override
    public final void run() {
        FeedCache.saveEntries(list);
    }
}
