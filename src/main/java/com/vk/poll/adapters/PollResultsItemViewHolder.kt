/*
 * Row for one poll answer in the results list. The adapter calls the three-argument bind with the
 * answer, the poll and the attachment. It fills the rate text, adding a check icon when the poll's
 * answerIds contain this answer. It shows up to five voter photos and a vote count, with a chevron
 * for non-anonymous polls. It animates a PollOptionProgressDrawable background to the rate. Taps
 * reach onItemClick with the bound answer and are enabled only for answers with votes in
 * non-anonymous polls.
 */
package com.vk.poll.adapters

import android.graphics.PorterDuff
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatTextView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.extensions.setClickListener
import com.vk.core.extensions.setMarginStart
import com.vk.core.util.AppContextHolder
import com.vk.core.util.ContextUtils
import com.vk.core.util.Screen
import com.vk.poll.entities.Poll2
import com.vk.poll.entities.PollAnswer2
import com.vk.poll.views.PollOptionProgressDrawable
import sova.app.utils.L
import sova.ui.holder.BaseHolder
import sova.x.R
import sova.x.attachments.PollAttachment
import sova.x.ui.PhotoStripView

class PollResultsItemViewHolder(parent: ViewGroup, onItemClick: (PollAnswer2) -> Unit) :
        BaseHolder<Any>(R.layout.poll_results_item_view, parent) {

    private val rootContainer: ConstraintLayout = itemView.findViewById(R.id.poll_result_root_container)
    private val answerView: TextView = itemView.findViewById(R.id.poll_answer)
    private val rateView: AppCompatTextView = itemView.findViewById(R.id.poll_rate)
    private val visualResultView: View = itemView.findViewById(R.id.poll_visual_result)
    private val stripView: PhotoStripView = itemView.findViewById(R.id.poll_strip_view)
    private val votesCountView: TextView = itemView.findViewById(R.id.poll_votes_count)

    init {
        // The listener reads currentItem when tapped, so it reports the answer from the most
        // recent bind.
        itemView.setClickListener {
            currentItem?.let { onItemClick(it) }
        }
    }

    private val currentItem: PollAnswer2?
        get() = item as PollAnswer2?


    fun bind(answer: PollAnswer2?, poll: Poll2?, pollAttachment: PollAttachment) {
        // Stored even when null, so a later tap finds no answer rather than an earlier one.
        item = answer
        answer?.let { answer ->
            val count = answer.votes
            val rate = answer.rate
            // False when poll is null or its answerIds are null.
            val hasVoted = poll?.answerIds?.contains(answer.id) ?: false

            // Rounds the rate to a whole number and prints it with a thin space before the percent
            // sign; for example, 42.6 becomes 43 %.
            rateView.text = "%.0f\u2009%%".format(Math.round(rate).toFloat())
            val icon = if (hasVoted) {
                ContextCompat.getDrawable(itemView.context, R.drawable.ic_done_16)?.let {
                    // The drawable is copied and mutated before tinting, so the blue filter does
                    // not reach other drawables sharing the same resource state.
                    it.constantState.newDrawable().mutate().apply {
                        setColorFilter(itemView.context.resources.getColor(R.color.header_blue), PorterDuff.Mode.MULTIPLY)
                    }
                }
            } else null
            rateView.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, null, null, null)
            answerView.text = answer.text

            stripView.setPadding(Screen.dp(2))
            stripView.setOverlapOffset(0.8f)
            if (count > 0) {
                stripView.visibility = View.VISIBLE
                votesCountView.visibility = View.VISIBLE
                // Looks up each voter id in poll.owners, drops ids with no owner, and keeps the
                // photos of the first five owners found.
                var items = answer.userIds
                        .asSequence()
                        .map { poll?.owners?.get(it) }
                        .filterNotNull()
                        .map { it.photo }
                        .take(5)
                        .toList()

                val layoutParams = stripView.layoutParams
                // With no photos, the strip collapses to zero width and the count loses its 8 dp
                // start margin, so the text starts where the strip would have been.
                val margin = if (items.isEmpty()) 0 else Screen.dp(8)
                votesCountView.setMarginStart(margin)
                layoutParams.width = if (items.isEmpty()) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
                stripView.layoutParams = layoutParams

                stripView.photos = items
                votesCountView.text = ContextUtils.getQuantityString3(AppContextHolder.appContext, R.plurals.num_poll_votes, count)

                // The chevron is added only for public polls, which matches the click rule at the
                // end of bind.
                if (!pollAttachment.isAnonymous) {
                    val icon = ContextCompat.getDrawable(itemView.context, R.drawable.ic_chevron_16)
                    val chevron = OffsetLayerDrawable(icon, arrayOf(icon))
                    chevron.setColorFilter(itemView.context.resources.getColor(R.color.light_gray), PorterDuff.Mode.MULTIPLY)
                    votesCountView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, chevron, null)
                }
            } else {
                stripView.visibility = View.GONE
                votesCountView.visibility = View.GONE
                // Clears the chevron so a reused holder does not carry it over to a row with no
                // votes.
                votesCountView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            }

            // Reuses the drawable already on the view when it is a PollOptionProgressDrawable, so
            // its current level can be compared below.
            val background = visualResultView.background.let { if (it is PollOptionProgressDrawable) it else PollOptionProgressDrawable() }
            // rate is a percentage, drawable levels span 0..10000
            val progressPosition = Math.round(rate / 100f * 10000f)
            // When the level differs, it is reset to 0 without animation, so the bar grows from
            // zero. For example, rate 37.5 gives level 3750, animated up from 0.
            if (background.level != progressPosition) {
                background.setLevelAnimated(0, false)
            }
            background.setLevelAnimated(progressPosition, true)
            visualResultView.background = background
        }

        // A null answer counts as zero votes, so such a row is never clickable.
        itemView.isClickable = (answer?.votes
                ?: 0) > 0 && !pollAttachment.isAnonymous // disable user clicks if the poll is anonymous
    }

    /**
     * The results adapter uses the three-argument bind instead; a row needs the poll and
     * attachment as well as the answer.
     */
    override fun bind(obj: Any?) {
        L.d("Can't bind this view holder with single item!")
    }
}
