package sova.app.ui.posts

import sova.x.LatestNewsEntry
import sova.x.data.StatsTracker

/**
 * Statistics of the articles of a grouped news block ("grouped_news_action"; the block's "seen" is
 * sent by its header row, LatestNewsHeaderPostDisplayItem).
 */
object LatestNewsActions {

    /**
     * An article was opened: the block's type (kept in the article's index), the article's
     * "owner_post" id and the block's track code (kept as its referring).
     */
    @JvmStatic
    fun onOpened(article: LatestNewsEntry) {
        StatsTracker.event("grouped_news_action")
                .put("type", article.index)
                .put("post_id", article.uniqueId)
                .put("action", "opened")
                .put("track_code", article.referring)
                .send()
    }
}
