package sova.app.cache;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import sova.x.NewsEntry;
import sova.x.TitledItem;

/**
 * The news feed as last shown, kept for the process so a reopened feed shows at once while it
 * loads again. Written from a background executor, read on the main thread.
 */
public final class FeedCache {
    private static final ArrayList<NewsEntry> entries = new ArrayList<>();
    private static boolean smartNews;
    private static final ArrayList<TitledItem> lists = new ArrayList<>();

    private FeedCache() {
    }

    /** Replaces the cached feed with the given first page. */
    public static synchronized void saveEntries(List<NewsEntry> list) {
        entries.clear();
        entries.addAll(list);
    }

    /** Puts newly merged entries on top of the cached feed. */
    public static synchronized void addEntries(List<NewsEntry> list) {
        entries.addAll(0, list);
    }

    /** Drops the owner's kept posts (its news hidden), or only its post postId when that is not 0 (deleted). */
    public static synchronized void removeEntries(int ownerId, int postId) {
        for (Iterator<NewsEntry> it = entries.iterator(); it.hasNext(); ) {
            NewsEntry e = it.next();
            if (e.ownerId == ownerId && (postId == 0 || e.postId == postId)) {
                it.remove();
            }
        }
    }

    public static synchronized ArrayList<NewsEntry> getEntries() {
        return new ArrayList<>(entries);
    }

    public static synchronized void setSmartNews(boolean smart) {
        smartNews = smart;
    }

    /** Keeps the feed lists a page brought; a page without them leaves the kept ones. */
    public static synchronized void setLists(List<TitledItem> list) {
        if (list != null) {
            lists.clear();
            lists.addAll(list);
        }
    }

    public static synchronized ArrayList<TitledItem> getLists() {
        return new ArrayList<>(lists);
    }

    /** Forgets the kept feed and its lists (the user signed out). */
    public static synchronized void clear() {
        entries.clear();
        lists.clear();
        smartNews = false;
    }
}
