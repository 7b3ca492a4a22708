/*
 * Drives the posting screen header: the sender row, the close and done buttons, and a horizontal
 * author list that slides down from above the action bar or back up while an arrow rotates. Clicks
 * and author picks go to the HeaderPresenter given through setAuthorSelectListener. It must be set
 * before bindViews, and it must also be an OnAuthorSelectListener, because bindViews casts it for
 * the adapter and then asks it to start paging. The animator listeners clear the enabled flag
 * while the list moves, so isEnabled reports false during an animation. release resets the
 * presenter and nulls most view references.
 */
package com.vk.newsfeed.posting.viewpresenter.header

import android.animation.Animator
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.support.v7.widget.LinearLayoutManager
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.vk.core.util.Screen
import com.vk.extensions.setGuardedClickListener
import com.vk.extensions.setVisible
import com.vk.imageloader.view.VKImageView
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.RecyclerPaginatedView
import com.vk.lists.decoration.EdgeSpacingDecoration
import com.vk.newsfeed.posting.HeaderContract.HeaderPresenter
import com.vk.newsfeed.posting.HeaderContract.PostingAdapter
import com.vk.sharing.target.Target

import sova.x.R

class HeaderPostingView : View.OnClickListener, PostingAdapter {

    /**
     * Shows the author layout as the slide-in starts so it is drawn while moving; enabled stays
     * false until the animation ends or is cancelled.
     */
    private val showAuthorsLayoutAnimatorListener by lazy {
        object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator?) {
            }

            override fun onAnimationEnd(animator: Animator?) {
                setEnabled(true)
            }

            override fun onAnimationCancel(animator: Animator?) {
                setEnabled(true)
            }

            override fun onAnimationStart(animator: Animator?) {
                authorLayout?.setVisible(true)
                setEnabled(false)
            }
        }
    }

    /**
     * Hides the layout only after the slide-out ends or is cancelled, so the list stays visible
     * during the motion.
     */
    private val hideAuthorsLayoutAnimatorListener by lazy {
        object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animator: Animator?) {
            }

            override fun onAnimationEnd(animator: Animator?) {
                authorLayout?.setVisible(false)
                setEnabled(true)
            }

            override fun onAnimationCancel(animator: Animator?) {
                authorLayout?.setVisible(false)
                setEnabled(true)
            }

            override fun onAnimationStart(animator: Animator?) {
                setEnabled(false)
            }
        }
    }

    private val showInterpolator: DecelerateInterpolator by lazy {
        DecelerateInterpolator(1.25f)
    }

    private val hideInterpolator: DecelerateInterpolator by lazy {
        DecelerateInterpolator(1.25f)
    }

    private var authorsAdapter: AuthorsAdapter? = null
    /**
     * Cleared by the animator listeners while the author list slides, and reported by isEnabled.
     */
    private var enabled = true
    private var authorsLayoutHeight = 0f
    private var authorsLayoutElevation = 0f
    /**
     * Starts at 56dp; bindViews replaces it with the theme's actionBarSize when the view has a
     * context.
     */
    private var actionBarHeight = Screen.dp(56)
    private var senderLayout: View? = null
    private var authorLayout: View? = null
    private var userNameText: TextView? = null
    private var postEditingText: View? = null
    private var avatarImage: VKImageView? = null
    private var authorArrow: View? = null
    private var authorsRecycler: RecyclerPaginatedView? = null
    private var doneButton: AppCompatImageView? = null
    private var authorsLayoutAnimator: ViewPropertyAnimator? = null
    private var arrowAnimator: ViewPropertyAnimator? = null
    private var authorSelectListener: HeaderPresenter? = null

    override val targets: List<Target>
        get() = authorsAdapter?.items ?: listOf()

    override fun isEnabled(): Boolean {
        return enabled
    }

    fun setEnabled(value: Boolean) {
        enabled = value
    }

    override fun bindViews(view: View) {
        // Without a context both sizes stay 0, so the slides move only by actionBarHeight.
        authorsLayoutHeight = view.context?.resources?.getDimension(R.dimen.newsfeed_newpost_authors_layout_height) ?: 0f
        authorsLayoutElevation = view.context?.resources?.getDimension(R.dimen.newsfeed_newpost_authors_layout_elevation) ?: 0f

        actionBarHeight = view.context?.let { context ->
            val typedValue = TypedValue()
            // If the theme has no actionBarSize the height becomes 0; the 56dp fallback applies
            // only when the view has no context.
            if (context.theme.resolveAttribute(android.R.attr.actionBarSize, typedValue, true))
                TypedValue.complexToDimensionPixelSize(typedValue.data, context.resources.displayMetrics)
            else 0
        } ?: Screen.dp(56)

        // Casting a null listener to this non-null type throws, so setAuthorSelectListener must be
        // called first.
        authorsAdapter = AuthorsAdapter(authorSelectListener as OnAuthorSelectListener)

        senderLayout = view.findViewById(R.id.posting_sender_layout)
        senderLayout?.setOnClickListener(this)
        authorLayout = view.findViewById(R.id.posting_author_layout)
        userNameText = view.findViewById(R.id.posting_user_name_text)
        postEditingText = view.findViewById(R.id.posting_post_editing_text)
        avatarImage = view.findViewById(R.id.posting_avatar_image)
        authorArrow = view.findViewById(R.id.posting_author_arrow)
        authorsRecycler = view.findViewById(R.id.posting_author_recycler_paginated_view)
        // The close button is not kept in a field; onClick recognises it by its id.
        view.findViewById<View>(R.id.posting_close_button).setGuardedClickListener(this)
        doneButton = view.findViewById(R.id.posting_done_button)
        doneButton?.setGuardedClickListener(this)

        authorsRecycler?.let {
            it.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR)
                .setOrientation(LinearLayoutManager.HORIZONTAL)
                .build()
            it.setAdapter(authorsAdapter)
            it.setSwipeRefreshEnabled(false)
            it.recyclerView.addItemDecoration(EdgeSpacingDecoration(0, Screen.dpToPx(4f), true))
        }

        // Called last, after the recycler already has its adapter.
        authorSelectListener?.initPaginator()
    }

    /**
     * Nulled views turn later ?. calls on them into no-ops.
     */
    override fun release() {
        authorSelectListener?.reset()
        doneButton = null
        authorArrow = null
        senderLayout = null
        authorLayout = null
        avatarImage = null
        userNameText = null
        authorsRecycler = null
    }

    /**
     * A null view matches no branch and is ignored.
     */
    override fun onClick(view: View?) {
        when (view?.id) {
            R.id.posting_sender_layout -> authorSelectListener?.toggleExpanded()
            R.id.posting_close_button -> authorSelectListener?.onCreateGroupClick()
            R.id.posting_done_button -> authorSelectListener?.onChooseGroupClick()
        }
    }

    fun setAuthorSelectListener(listener: HeaderPresenter?) {
        authorSelectListener = listener
    }

    override fun selectAuthor(target: Target) {
        authorsAdapter?.setSelectedTarget(target)
    }

    /**
     * The name gets weight 1 with a wrap_content width only when its params are LinearLayout
     * params.
     */
    override fun updateAuthor(target: Target) {
        senderLayout?.setVisible(true)
        authorsAdapter?.setSelectedTarget(target)
        avatarImage?.load(target.photo)
        userNameText?.text = target.name
        (userNameText?.layoutParams as? LinearLayout.LayoutParams)?.let {
            it.weight = 1f
            it.width = ViewGroup.LayoutParams.WRAP_CONTENT
            userNameText?.layoutParams = it
        }
    }

    /**
     * Rebinds every row, which also reapplies each row's selected flag.
     */
    override fun reloadAuthors() {
        authorsRecycler?.adapter?.notifyDataSetChanged()
    }

    override fun getAuthorsView() = authorsRecycler

    override fun addTarget(target: Target) {
        authorsAdapter?.addItem(target)
    }

    override fun showAuthors() {
        // The layout starts one layout height above its parent's top and moves down by that height
        // plus the action bar height, ending at the bar's bottom edge. For example, with a height
        // of 200 and a bar of 168 px, y goes from -200 to 168.
        authorLayout?.y = -authorsLayoutHeight
        authorsLayoutAnimator = authorLayout?.animate()
                ?.setDuration(250)
                ?.setInterpolator(showInterpolator)
                ?.setListener(showAuthorsLayoutAnimatorListener)
                ?.translationYBy(authorsLayoutHeight + actionBarHeight)
                ?.withLayer()
        authorsLayoutAnimator?.start()
        authorArrow?.rotation = 0f
        // While opening, the arrow turns from 0 to 180 degrees.
        arrowAnimator = authorArrow?.animate()?.setDuration(250)?.rotation(180f)?.withLayer()
        arrowAnimator?.start()
    }

    override fun hideAuthors() {
        // Moves up from wherever the layout is now. From the shown y of 168, with height 200 and
        // elevation 8, it ends at -208, which is 8 px higher than showAuthors starts it.
        authorsLayoutAnimator = authorLayout?.animate()
                ?.setDuration(250)
                ?.setInterpolator(hideInterpolator)
                ?.setListener(hideAuthorsLayoutAnimatorListener)
                ?.translationYBy(-(authorsLayoutHeight + authorsLayoutElevation + actionBarHeight))
                ?.withLayer()
        authorsLayoutAnimator?.start()
        authorArrow?.rotation = 180f
        // The arrow goes from 180 to 360 degrees, which looks the same as its starting angle.
        arrowAnimator = authorArrow?.animate()?.setDuration(250)?.rotation(360f)?.withLayer()
        arrowAnimator?.start()
    }

    /**
     * Cancelling fires onAnimationCancel, which restores enabled and, after a hide, hides the
     * layout. The layout and arrow are then reset to the closed position.
     */
    override fun cancelAnimations() {
        authorsLayoutAnimator?.cancel()
        arrowAnimator?.cancel()
        authorLayout?.y = -authorsLayoutHeight
        authorArrow?.rotation = 0f
    }

    /**
     * Turning clickable off stops the sender row from reaching toggleExpanded.
     */
    override fun disableAuthorSelection() {
        authorArrow?.setVisible(false)
        senderLayout?.isClickable = false
    }

    override fun showEditingState() {
        // Needs userNameText to be present with FrameLayout params, otherwise the cast throws. The
        // name sits at the bottom, raised by half the bar height, for example 84 px for a 168 px
        // bar.
        val userNameTextParams = userNameText?.layoutParams as FrameLayout.LayoutParams
        userNameTextParams.gravity = Gravity.BOTTOM
        userNameTextParams.bottomMargin = actionBarHeight / 2
        userNameText?.layoutParams = userNameTextParams
        postEditingText?.setVisible(true)
        doneButton?.isEnabled = true
    }

    override fun setDoneButtonState(enabled: Boolean, successAnimation: Boolean) {
        // The pressed flash lasts 250 ms and happens only when the button goes from disabled to
        // enabled with successAnimation set; a missing button counts as enabled, so there is no
        // flash.
        if (!(doneButton?.isEnabled ?: true) && enabled && successAnimation) {
            doneButton?.apply {
                isPressed = true
                postDelayed(
                        { doneButton?.isPressed = false },
                        250
                )
            }
        }
        doneButton?.isEnabled = enabled
        // The tint follows the new state: accent blue when enabled, the inactive colour otherwise.
        doneButton?.let { button ->
            button.context?.let { context ->
                button.setColorFilter(ContextCompat.getColor(
                        context,
                        if (enabled) R.color.accent_blue
                        else R.color.newpost_done_inactive
                ))
            }
        }
    }
}
