/*
 * Renders the "latest news" header row in the feed. createView inflates the layout and stores a
 * ViewHolder in the view's tag, which applyLayout later reads back. applyLayout sets the title,
 * wires the optional listener to the options button and shows the button only when a listener
 * exists. On the first bind of an entry it sends a "seen" stats event, then marks the entry so
 * later binds skip it.
 */
package sova.app.ui.posts

import android.content.Context
import android.view.View
import android.widget.TextView
import sova.x.NewsEntry
import sova.x.R
import sova.x.data.StatsTracker

class LatestNewsHeaderPostDisplayItem(
    private val entry: NewsEntry,
    private val clickListener: View.OnClickListener?,
) : FeedItem(entry) {

    /**
     * Computed once at construction, so the button's visibility follows the listener passed in
     * here.
     */
    private val hasClickListener: Boolean = clickListener != null

    init {
        // Set once at construction, so this header row never draws a divider.
        showDivider = false
    }

    override fun applyLayout(view: View, position: Int) {
        val title = view.resources.getString(R.string.latest_news)
        // The view must come from createView; any other view fails this cast with a
        // ClassCastException.
        val holder = view.tag as ViewHolder
        holder.posterNameView.text = title
        holder.optionsButton.setOnClickListener(clickListener)
        holder.optionsButton.visibility = if (hasClickListener) View.VISIBLE else View.GONE
        // The entry rides on the button itself, so a listener shared between rows can read it from
        // the clicked view.
        holder.optionsButton.tag = entry

        // Report the "seen" event only once per entry
        if (!entry.extras.containsKey(KEY_ENTRY_SEEN)) {
            StatsTracker.event(ACTION_TAG)
                .put(PARAM_TYPE, entry.type)
                .put(PARAM_ACTION, PARAM_ACTION_SEEN)
                .put(PARAM_TRACK_CODE, entry.trackCode)
                .send()
            // The marker lives in the entry's extras rather than in this item, so a new item built
            // for the same entry object still skips the event.
            entry.extras.putBoolean(KEY_ENTRY_SEEN, true)
        }
    }

    override fun getSpanCount(): Int = 1

    override fun getCategory(position: Int): String? = null

    override fun getViewType(): Int = Companion.viewType

    companion object {
        private const val viewType = 24
        private const val KEY_ENTRY_SEEN = "extras_key_entry_seen"
        private const val ACTION_TAG = "grouped_news_action"
        private const val PARAM_TYPE = "type"
        private const val PARAM_ACTION = "action"
        private const val PARAM_ACTION_SEEN = "seen"
        private const val PARAM_TRACK_CODE = "track_code"

        @JvmStatic
        fun createView(context: Context): View {
            val v = View.inflate(context, R.layout.news_item_header_list, null)
            v.tag = ViewHolder(v)
            return v
        }

        private class ViewHolder(root: View) {
            val posterNameView: TextView = root.findViewById(R.id.poster_name_view)
            val optionsButton: View = root.findViewById(R.id.post_options_btn)
        }
    }
}
