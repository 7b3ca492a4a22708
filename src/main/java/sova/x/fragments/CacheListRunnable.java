/*
 * Runnable that appends a list of feed entries to FeedCache when run; NewsfeedLoadCallback hands
 * it to ThreadPools.asyncTaskExecutor.
 */
package sova.x.fragments;

import java.util.ArrayList;

import sova.app.cache.FeedCache;

final class CacheListRunnable implements Runnable {
    final NewsfeedLoadCallback listener;
    final ArrayList list;

    CacheListRunnable(NewsfeedLoadCallback newsfeedLoadCallback, ArrayList arrayList) {
        this.listener = newsfeedLoadCallback;
        this.list = arrayList;
    }

    @Override
    public final void run() {
        // The caller passes a copy of its pending entries, so clearing newEntries afterwards does
        // not change this list.
        FeedCache.addEntries(list);
    }
}
