/*
 * Row that shows one poll answer, either as a tappable choice while the poll still accepts votes
 * or as a result with a vote count and percentage. bind fills in the name, the results label, the
 * check mark, the checkbox and a PollOptionFillDrawable background whose level reflects the
 * option's percentage. Checkbox changes go to onOptionCheckedListenerListener and fill or empty
 * the background; bind sets isBinding around its own setChecked so those changes are not reported.
 * createEnterAnimator and excludeFromTransition keep the label and name out of a scene transition,
 * and the animator slides the label in instead.
 */
package com.vk.poll.views

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.support.v4.content.ContextCompat
import android.support.v4.widget.CompoundButtonCompat
import android.support.v7.widget.AppCompatCheckBox
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.transition.Transition
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.vk.core.util.Screen
import com.vk.core.util.AnimationUtils2
import sova.x.R
import sova.x.attachments.PollAttachment

class PollOptionView : FrameLayout {

    interface OnOptionCheckedListener {
        fun onOptionChecked(optionId: Int, isChecked: Boolean)
    }

    companion object {
        /**
         * The distance the results label starts to the right of its place before
         * createEnterAnimator slides it in.
         */
        private val translationOffset = Screen.dp(32).toFloat()

        /**
         * Each color helper picks one of two constants, depending on whether the poll is drawn
         * over a background.
         */
        fun getSpanColor(hasBackground: Boolean) = if (hasBackground)
            0x5cffffff.toInt()
        else
            0xb8818c99.toInt()

        /**
         * The stronger variant goes only to options whose percent equals the maximum while leaders
         * are highlighted, so options tied at the maximum all get it.
         */
        fun getProgressColor(hasBackground: Boolean, optionPercent: Float, maxPercent: Float, isLeading: Boolean): Int =
            if (!hasBackground)
                if (optionPercent == maxPercent && isLeading) 0x3d003973.toInt()
                else 0x29003973.toInt()
            else if (optionPercent == maxPercent && isLeading) 0x66ffffff.toInt()
            else 0x3dffffff.toInt()

        fun getTextColor(hasBackground: Boolean) = if (hasBackground) 0xffffffff.toInt() else 0xff000000.toInt()
        fun getFillColor(hasBackground: Boolean) = if (hasBackground) 0x1fffffff else 0x1a003973
        fun getBarColor(hasBackground: Boolean) = if (hasBackground) 0x3dffffff else 0x29003973
    }

    /**
     * Receives the option id and the new checked state for each checkbox change made outside bind.
     */
    var onOptionCheckedListenerListener = null as OnOptionCheckedListener?
    private lateinit var answerOption: PollAttachment.AnswerOption
    /**
     * bind must run before the checkbox can change, because the listener reads poll and
     * answerOption.
     */
    private lateinit var poll: PollAttachment
    private val nameView: TextView
    private val resultsView: TextView
    private val checkBox: AppCompatCheckBox
    private val progressBar: ProgressBar
    private var isBinding = false

    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_poll_option, this)
        nameView = findViewById(R.id.option_name)
        resultsView = findViewById(R.id.results)
        checkBox = findViewById(R.id.multiple_choiсe_checkbox)
        progressBar = findViewById(R.id.progress)

        setBackground(PollOptionFillDrawable())
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            if (isBinding) return@setOnCheckedChangeListener
            onOptionCheckedListenerListener?.onOptionChecked(answerOption.id, isChecked)
            val background = getBackground()
            if (background is PollOptionFillDrawable) {
                background.setFillColor(getBarColor(poll.hasBackground()))
                // A checked option fills the whole background at level 10000, and an unchecked one
                // empties it.
                background.setLevel(if (isChecked) 10000 else 0)
                background.invalidateSelf()
            }
        }
    }

    fun bind(poll: PollAttachment, answerOption: PollAttachment.AnswerOption, animated: Boolean) {
        this.poll = poll
        this.answerOption = answerOption
        val isSelected = poll.votedAnswerIds.contains(answerOption.id)
        val hasBackground = poll.hasBackground()

        if (!poll.canVote()) {
            // The suffix is a separator followed by the vote count, shown smaller and in the span
            // color after the name. For example, 125 votes gives a six-character suffix.
            val resultsSpan = SpannableString("\u00A0" + "\u00b7" + "\u00A0" + answerOption.votes)
            resultsSpan.setSpan(ForegroundColorSpan(getSpanColor(hasBackground)),
                    0, resultsSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            resultsSpan.setSpan(AbsoluteSizeSpan(Screen.sp(14f)),
                    0, resultsSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            nameView.setText(TextUtils.concat(answerOption.text, resultsSpan))
        } else {
            // Pad with non-breaking spaces as wide as the hidden vote count suffix
            val text = StringBuilder(answerOption.text)
            // The count of spaces is the digit count plus three. For example, 125 votes gives six
            // spaces, the same number of characters as the suffix shown once voting closes.
            for (i in 0 until answerOption.votes.toString().length + 3) {
                text.append('\u00A0')
            }
            nameView.setText(text.toString())
        }
        nameView.setTextColor(getTextColor(hasBackground))

        // The percent is rounded to a whole number first, so 33.6 becomes 34 followed by a thin
        // space and a percent sign. While voting is open, the label is empty.
        val percentString = if (poll.canVote()) "" else String.format("%.0f\u2009%%", Math.round(answerOption.percent).toFloat())
        resultsView.setText(percentString)
        val drawable = if (isSelected) {
            // The icon is copied and mutated before tinting, so the color filter stays off the
            // shared resource.
            ContextCompat.getDrawable(getContext(), R.drawable.ic_done_16)?.let {
                val doneDrawable = it.constantState.newDrawable().mutate()
                doneDrawable?.setColorFilter(if (hasBackground) 0xffffffff.toInt() else 0xff5181b8.toInt(), PorterDuff.Mode.MULTIPLY)
                doneDrawable
            }
        } else null
        resultsView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
        resultsView.setVisibility(if (poll.canVote()) View.INVISIBLE else View.VISIBLE)
        resultsView.setTextColor(getTextColor(hasBackground))

        val background = getBackground()
        if (background is PollOptionFillDrawable) {
            // The 0..100 percent maps onto the 0..10000 level range, so 42.5 gives 4250. Polls
            // that are still open show an empty fill.
            val level = if (!poll.canVote()) Math.round(answerOption.percent / 100 * 10000) else 0
            background.setLevelAnimated(level, animated)
            background.setBackgroundColor(getFillColor(hasBackground))
            background.setFillColor(getProgressColor(hasBackground, answerOption.percent, poll.maxPercent(), poll.isLeaderHighlighted()))
        }

        with(checkBox) {
            // setChecked fires the listener above whenever the state changes. While binding, the
            // listener returns at once, so the level and fill color set just before are kept.
            isBinding = true
            // A tick shows only in multiple-choice polls that still accept votes, taken from the
            // poll's checked ids.
            setChecked(poll.isMultiple() && poll.canVote() && poll.checkedAnswerIds.contains(answerOption.id))
            isBinding = false
            // Skips the check animation so that a rebind shows the final state at once.
            jumpDrawablesToCurrentState()
            setVisibility(if (poll.isMultiple() && poll.canVote()) View.VISIBLE else View.GONE)

            // The tint list pairs the unchecked state with the first color and the checked state
            // with the second.
            val states = arrayOf(intArrayOf(-android.R.attr.state_checked), intArrayOf(android.R.attr.state_checked))
            val colors = if (hasBackground) {
                intArrayOf(getContext().resources.getColor(R.color.white),
                        getContext().resources.getColor(R.color.white))
            } else {
                intArrayOf(getContext().resources.getColor(R.color.light_gray),
                        getContext().resources.getColor(R.color.header_blue))
            }
            CompoundButtonCompat.setButtonTintList(checkBox, ColorStateList(states, colors))
        }

        progressBar.setVisibility(View.INVISIBLE)
        progressBar.getIndeterminateDrawable().setColorFilter(
                if (hasBackground) 0xffffffff.toInt() else 0xff5181b8.toInt(),
                PorterDuff.Mode.MULTIPLY
        )

        // Only rows of open polls get a state selector foreground; result rows get none.
        setForeground(if(poll.canVote()) ContextCompat.getDrawable(
                getContext(),
                if (hasBackground) R.drawable.poll_option_with_background_selector else R.drawable.poll_option_no_background_selector
        ) else null)
    }

    /**
     * The excluded views are handled by the returned set, which the caller must start. The results
     * label fades in and slides from translationOffset back to its place over 500 ms, while the
     * checkbox stays invisible.
     */
    fun createEnterAnimator(transition: Transition): Animator {
        transition.excludeTarget(resultsView, true)
                .excludeTarget(checkBox, true)
                .excludeTarget(nameView, true)
        checkBox.setVisibility(View.INVISIBLE)
        resultsView.setAlpha(0f)
        resultsView.setTranslationX(translationOffset)
        return with(AnimatorSet()) {
            playTogether(
                    AnimationUtils2.overshoot(ObjectAnimator.ofFloat(resultsView, View.TRANSLATION_X, 0f)),
                    AnimationUtils2.linearOutSlowIn(ObjectAnimator.ofFloat(resultsView, View.ALPHA, 1f))
            )
            setDuration(500L)
        }
    }

    fun excludeFromTransition(transition: Transition) {
        transition.excludeTarget(resultsView, true).excludeTarget(nameView, true)
    }

    fun toggle() {
        checkBox.toggle()
    }

    /**
     * The progress bar takes this view's current visibility while the label and checkbox are
     * hidden; a later bind hides the bar again.
     */
    fun resetVisibility() {
        progressBar.setVisibility(getVisibility())
        resultsView.setVisibility(View.INVISIBLE)
        checkBox.setVisibility(View.INVISIBLE)
    }
}
