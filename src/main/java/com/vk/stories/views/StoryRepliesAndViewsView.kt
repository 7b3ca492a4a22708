/*
 * Displays a story entry's reply and view counters, with a badge when there are new replies.
 * bind() first computes the reply count, then chooses a layout. When the container can see views,
 * both counters are shown. Otherwise only the replies label is shown, and the whole view depends
 * on whether replies are enabled and posting is allowed. An empty replies label shrinks the wrap
 * to a fixed 48dp width with no end padding.
 */
package com.vk.stories.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.vk.core.util.Screen
import com.vk.dto.stories.model.StoriesContainer
import com.vk.dto.stories.model.StoryEntry
import com.vk.stories.StoriesController
import com.vk.stories.util.StoriesUtils
import sova.x.Density
import sova.x.R

class StoryRepliesAndViewsView : FrameLayout {

    private val viewersRepliesWrap: View
    private val repliesCount: TextView
    private val viewsCount: TextView
    private val newRepliesBadge: View

    /**
     * JvmOverloads generates the one-, two- and three-argument constructors, so XML inflation and
     * Java callers can construct the view.
     */
    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.view_story_replies_and_views, this)

        viewersRepliesWrap = findViewById(R.id.viewers_replies_wrap)
        repliesCount = findViewById(R.id.replies_count)
        viewsCount = findViewById(R.id.views_count)
        newRepliesBadge = findViewById(R.id.new_replies_badge)
    }

    fun bind(container: StoriesContainer, entry: StoryEntry?) {
        // A null entry leaves the previous binding untouched.
        if (entry == null) return

        val layoutParams = viewersRepliesWrap.layoutParams

        // The count is the entry's own replies plus countStories for this owner and story; for
        // example, 3 and 2 give 5. It is 0 when replies are disabled or posting is not allowed.
        val repliesCountNumber = if (entry.repliesEnabled && StoriesController.canPostStories()) {
            entry.repliesCount + StoriesController.countStories(entry.ownerId, entry.id)
        } else 0

        if (container.canSeeViews()) {
            viewsCount.text = if (entry.viewsCount > 0) StoriesUtils.formatCount(entry.viewsCount) else ""
            viewsCount.visibility = if (entry.viewsCount == 0) View.GONE else View.VISIBLE

            val viewsCountLayoutParams = viewsCount.layoutParams as ViewGroup.MarginLayoutParams
            // The start margin separates views from replies only when the replies label can be
            // visible.
            viewsCountLayoutParams.marginStart = when {
                !entry.repliesEnabled -> 0
                repliesCountNumber != 0 || container.canReply() -> Screen.dp(8)
                else -> 0
            }
            viewsCount.layoutParams = viewsCountLayoutParams

            viewersRepliesWrap.setPaddingRelative(Screen.dp(12), 0, Screen.dp(16), 0)
            newRepliesBadge.visibility = if (entry.newRepliesCount > 0) View.VISIBLE else View.INVISIBLE
            repliesCount.text = if (repliesCountNumber > 0) StoriesUtils.formatCount(repliesCountNumber) else ""
            repliesCount.visibility = if (!entry.repliesEnabled || repliesCountNumber <= 0 && !container.canReply()) View.GONE
            else View.VISIBLE

            // The view is hidden when both counts are zero, unless the override below applies.
            visibility = if (0 != repliesCountNumber || entry.viewsCount != 0) View.VISIBLE else View.GONE
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT

            // When replying is possible but there are no counts, an empty 48dp-wide replies target
            // is shown instead of hiding the view.
            if (container.canReply() && entry.repliesEnabled && repliesCountNumber == 0 && entry.viewsCount == 0) {
                visibility = View.VISIBLE
                repliesCount.visibility = View.VISIBLE
                repliesCount.text = ""
                viewersRepliesWrap.setPaddingRelative(Screen.dp(12), 0, 0, 0)
                layoutParams.width = Screen.dp(48)
            }
        } else {
            newRepliesBadge.visibility = if (entry.newRepliesCount > 0) View.VISIBLE else View.INVISIBLE
            viewsCount.visibility = View.GONE

            repliesCount.visibility = View.VISIBLE
            if (repliesCountNumber > 0) {
                repliesCount.text = Density.formatNumber(repliesCountNumber)
                viewersRepliesWrap.setPaddingRelative(Screen.dp(12), 0, Screen.dp(16), 0)
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                repliesCount.text = ""
                viewersRepliesWrap.setPaddingRelative(Screen.dp(12), 0, 0, 0)
                layoutParams.width = Screen.dp(48)
            }
            // Visibility here ignores the count and checks only that replies are enabled and
            // posting is allowed.
            visibility = if (!entry.repliesEnabled || !StoriesController.canPostStories()) View.GONE else View.VISIBLE
        }

        // Reassigning the params applies the width changes made in either branch above.
        viewersRepliesWrap.layoutParams = layoutParams
    }
}
