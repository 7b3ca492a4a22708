/*
 * Declares the two-sided contract for a posting screen. Presenter takes the post's title, publish
 * date, loading state and the boolean options B to F, plus lifecycle callbacks from onStart to
 * onDestroy. View2 receives what to display. Options C and F can only be set here, never read
 * back.
 */
package com.vk.newsfeed.posting

import java.util.Date

interface PostingContract2 {
    interface Presenter : PostingBaseContract.PostingView<View2> {
        fun setTitle(title: String)
        fun setPublishDate(date: Date)
        fun setLoading(loading: Boolean)
        fun isLoading(): Boolean
        fun isOptionB(): Boolean
        fun setOptionB(value: Boolean)
        fun setOptionC(value: Boolean)
        fun isOptionD(): Boolean
        fun setOptionD(value: Boolean)
        fun isOptionE(): Boolean
        fun setOptionE(value: Boolean)
        fun setOptionF(value: Boolean)
        fun onResume()
        fun onPause()
        fun onStart()
        fun onStop()
        fun onSave()
        fun onDestroy()
    }

    /**
     * View2 covers the display side: text and date output, the option flags, loading, error and
     * progress, and one show method for each panel or state.
     */
    interface View2 : PostingBaseContract.PostingPresenter {
        fun showText(text: String)
        fun showPublishDate(date: Date?)
        fun setLoading(loading: Boolean)
        fun setOptionB(value: Boolean)
        fun clearContent()
        fun setOptionC(value: Boolean)
        fun hideProgress()
        fun setOptionD(value: Boolean)
        fun showError()
        fun setOptionE(value: Boolean)
        fun finishEditing()

        fun showAttachments()
        fun showSettings()

        fun showGroups()
        fun showFriends()
        fun showLocation()
        fun showPoll()
        fun showSchedule()

        fun showSource()
        fun showPreview()
        fun showRetry()
        fun showDone()
        fun showCancel()
    }
}
