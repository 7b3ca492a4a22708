/*
 * Turns taps on a posting screen's bottom panel into calls on a presenter set through setListener.
 * bindViews wires the photo, music, video, more, mention and settings buttons and spaces the first
 * four at equal steps. onClick maps each tap to an attachment type code or to openSettings, and
 * filters repeat taps through two DelayedAction guards. The more button opens a lazily built popup
 * menu with document, place and poll items, sending codes 4, 3 and 5.
 */
package com.vk.newsfeed.posting.viewpresenter

import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import com.vk.core.util.DelayedAction
import com.vk.extensions.setVisible
import com.vk.newsfeed.posting.PostingContract
import com.vk.newsfeed.posting.PostingScreen
import sova.x.R

class PostingBottomPanel : View.OnClickListener, PostingScreen {

    /**
     * Null until setListener is called, and every use goes through ?. so taps before that do
     * nothing.
     */
    private var listener: PostingContract.PostingPresenterContract? = null

    private var moreButton: View? = null
    private var mentionButton: View? = null
    private var settingsButton: View? = null

    /**
     * Shared by the photo, music, video, mention and settings taps, so a tap on one of them can
     * suppress a following tap on another while checkAndSchedule reports this guard as pending.
     */
    private val slowClickGuard = DelayedAction(1000L)
    private val fastClickGuard = DelayedAction(300L)

    /**
     * Built on the first read of moreMenu and anchored to whatever moreButton holds at that
     * moment; releaseViews and a later bindViews do not rebuild it, so removed items stay removed.
     */
    private val moreMenuLazy = lazy {
        val context = ContextThemeWrapper(moreButton?.context, R.style.PostingPopupMenuTheme)
        val result = PopupMenu(context, moreButton)
        result.inflate(R.menu.posting_more)
        result.setOnMenuItemClickListener { menuItem ->
            if (fastClickGuard.checkAndSchedule()) {
                return@setOnMenuItemClickListener false
            }

            // These codes continue the panel's numbering, where the tabs send 0 to 2 and mention
            // sends 6; an unknown item maps to -1 and is left unhandled.
            val action = when (menuItem.itemId) {
                R.id.posting_more_document -> 4
                R.id.posting_more_place -> 3
                R.id.posting_more_poll -> 5
                else -> -1
            }

            if (action != -1) {
                listener?.selectAttachmentType(action)
                true
            } else {
                false
            }
        }
        result
    }

    private val moreMenu
        get() = moreMenuLazy.value

    override fun bindViews(view: View) {
        view.findViewById<ImageView>(R.id.posting_tab_photo_button).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.posting_tab_music_button).setOnClickListener(this)
        view.findViewById<ImageView>(R.id.posting_tab_video_button).setOnClickListener(this)
        moreButton = view.findViewById<View>(R.id.posting_tab_more_button)?.apply {
            setOnClickListener(this@PostingBottomPanel)
        }
        settingsButton = view.findViewById<View>(R.id.posting_bottom_settings_button)?.apply {
            setOnClickListener(this@PostingBottomPanel)
        }
        mentionButton = view.findViewById<View>(R.id.posting_bottom_mention_button)?.apply {
            setOnClickListener(this@PostingBottomPanel)
        }

        // Margins grow by one button width each, so with a width of 48 px the music, video and
        // more buttons start 48, 96 and 144 px from the start edge.
        val buttonSpacing = view.context.resources.getDimensionPixelSize(R.dimen.newsfeed_newpost_bottom_panel_button_width)
        (view.findViewById<View>(R.id.posting_tab_music_button).layoutParams as ViewGroup.MarginLayoutParams).marginStart = buttonSpacing
        (view.findViewById<View>(R.id.posting_tab_video_button).layoutParams as ViewGroup.MarginLayoutParams).marginStart = 2 * buttonSpacing
        (moreButton?.layoutParams as ViewGroup.MarginLayoutParams).marginStart = 3 * buttonSpacing

        listener?.onViewsBound()
    }

    override fun releaseViews() {
        moreButton = null
        mentionButton = null
        settingsButton = null
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.posting_tab_photo_button -> if (!slowClickGuard.checkAndSchedule()) {
                listener?.selectAttachmentType(0)
            }
            R.id.posting_tab_music_button -> if (!slowClickGuard.checkAndSchedule()) {
                listener?.selectAttachmentType(1)
            }
            R.id.posting_tab_video_button -> if (!slowClickGuard.checkAndSchedule()) {
                listener?.selectAttachmentType(2)
            }
            R.id.posting_tab_more_button -> {
                fastClickGuard.schedule()

                val isUnlimitedAttachments = listener?.canAddAttachments() ?: false
                // Items are looked up with ?. because removePollMenuItem may already have taken
                // the poll item out. Without a listener both items end up disabled, and the poll
                // item is enabled only when isPollDisabled is not true.
                moreMenu.menu.findItem(R.id.posting_more_document)?.isEnabled = isUnlimitedAttachments
                moreMenu.menu.findItem(R.id.posting_more_poll)?.isEnabled =
                        isUnlimitedAttachments && listener?.isPollDisabled() != true

                moreMenu.show()
            }
            R.id.posting_bottom_mention_button -> if (!slowClickGuard.checkAndSchedule()) {
                listener?.selectAttachmentType(6)
            }
            R.id.posting_bottom_settings_button -> if (!slowClickGuard.checkAndSchedule()) {
                listener?.openSettings()
            }
        }
    }

    fun setListener(listener: PostingContract.PostingPresenterContract) {
        this.listener = listener
    }

    override fun removePlaceMenuItem() {
        moreMenu.menu.removeItem(R.id.posting_more_place)
    }

    override fun removePollMenuItem() {
        moreMenu.menu.removeItem(R.id.posting_more_poll)
    }

    /**
     * When hasSettings is true, the settings button is shown and the mention button gets a right
     * margin of one button width; otherwise the settings button is hidden and the margin is 0.
     */
    override fun updateMentionMargin(hasSettings: Boolean) {
        settingsButton?.setVisible(hasSettings)
        (mentionButton?.layoutParams as ViewGroup.MarginLayoutParams).rightMargin =
                if (hasSettings) mentionButton?.resources?.getDimensionPixelSize(R.dimen.newsfeed_newpost_bottom_panel_button_width)
                        ?: 0 else 0
    }
}
