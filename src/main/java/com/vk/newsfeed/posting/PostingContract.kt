/*
 * Declares the contract between the posting screen and its main presenter. PostingViewContract is
 * what the presenter may ask of its host: confirmation dialogs, toasts, finishing the activity,
 * wrapping requests in progress, delayed actions and broadcasts. PostingPresenterContract holds
 * the draft state (text, target, attachments, geo, pin, comments, postpone date) and the events
 * the header, text, attachments, settings and bottom panel send into it. Presenter is the narrower
 * view of the draft that the settings block edits. PostingFragment implements PostingViewContract
 * and hands itself to PostingPresenter.
 */
package com.vk.newsfeed.posting

import android.content.Context
import android.content.Intent
import com.vk.attachpicker.AttachResulter
import com.vk.newsfeed.posting.helpers.HelpersContract.HelperPresenter
import com.vk.newsfeed.posting.settings.PostingSettingsState
import com.vk.sharing.target.Target
import io.reactivex.disposables.Disposable
import sova.api.ApiRequest2
import sova.x.attachments.Attachment
import sova.x.attachments.GeoAttachment
import sova.x.attachments.LinkAttachment
import java.util.Date

interface PostingContract {
    companion object

    interface PostingViewContract {

        fun getContext(): Context

        fun finish()

        fun finishWithResult(intent: Intent?)

        /**
         * Returns a request that shows progress while it runs; the fragment delegates to the
         * request's own wrapProgress with its activity.
         */
        fun wrapProgress(request: ApiRequest2<*>): ApiRequest2<*>

        /**
         * Ties the disposable to the host's lifetime; the fragment hands it to disposeOnDestroy.
         */
        fun addDisposable(disposable: Disposable)

        fun showExitNewPostDialog()

        fun showExitEditPostDialog()

        fun showPublishWithoutChangesDialog()

        fun showWallAccessError()

        fun showAccessError()

        fun showSuggestionForbidden()

        fun showAttachmentForbidden()

        fun showLongTextError()

        fun showWallOk()

        fun showInvalidDate()

        fun showPostEditSaved()

        fun showWallPostponed(dateString: String)

        fun showPostponeAlreadyExists()

        fun showPostponePerDay()

        fun showPostponeTooMany()

        fun showError()

        fun showAttachmentsLimit(max: Int)

        /**
         * The fragment turns code and errors into text through ErrorMessages and shows nothing if
         * that text is null or empty.
         */
        fun showApiError(code: Int, errors: String?)

        /**
         * The fragment hands the action and delay to postToMainDelayed.
         */
        fun runDelayed(action: () -> Unit, delay: Long)

        /**
         * The fragment sends the intent with a permission, so only receivers that hold that
         * permission get it.
         */
        fun sendBroadcast2(intent: Intent)
    }

    /**
     * One object serves every part of the screen: bottom panel events, attach picker results,
     * helper calls and settings state all meet here.
     */
    interface PostingPresenterContract: PostingViewContracts.PostingPresenter, AttachResulter,
        HelperPresenter, PostingSettingsState {

        fun getText(): String

        fun getAttachments(): List<Attachment>

        fun getAttachmentCount(): Int

        fun canAddAttachment(): Boolean

        fun getTarget(): Target?

        fun setTarget(target: Target)

        fun onTextChanged(text: String)

        fun setCommentsOff(off: Boolean)

        fun setCommentsClosing(closing: Boolean)

        fun isCommentsClosing(): Boolean

        fun onGeoAttached(geo: GeoAttachment?)

        fun onLinkAttached(link: LinkAttachment?)

        fun isCommentsOff(): Boolean

        fun setPinned(pinned: Boolean)

        fun isPinned(): Boolean

        fun getGeoAttachment(): GeoAttachment?

        fun setPostponeDate(date: Date?)

        fun getPostponeDate(): Date?

        fun resetText()

        fun updateSendButton()

        fun isAttachmentsReady(): Boolean

        fun showSettings()

        fun onClose()

        fun openAttachPicker(requestId: Int)

        fun onAttachmentsUpdated()

        fun onGeoRemoved()

        fun onPostponeCleared()

        fun addDisposable(disposable: Disposable)

        /**
         * The limit that showAttachmentsLimit reports to the user when exceeded.
         */
        fun getMaxAttachments(): Int

        fun checkChanges()

        fun onPause()

        fun refreshTextField()

        /** The wall the post goes to: the user's id, or minus the community's. */
        fun getOwnerId(): Int

        fun onContentChanged()

        fun onAttachmentCountChanged()

        /** The bottom panel's buttons: 0 photo, 1 music, 2 video, 3 place, 4 document, 5 poll, 6 mention. */
        fun selectAttachmentType(type: Int)

        fun canAddAttachments(): Boolean

        fun isPollDisabled(): Boolean

        fun openSettings()

        /**
         * Meant for the point where all view parts have been bound.
         */
        fun onViewsBound()

        /** The header's calls. */
        fun onTargetSelected(target: Target)

        /** The header's done button. */
        fun publish()

        fun onHeaderToggled()
    }

    /**
     * The draft as the settings block edits it.
     */
    interface Presenter {
        var isFriendsOnly: Boolean
        var isSigned: Boolean
        var publishDate: Date?

        fun onLocationSettingClick()

        fun onAdSettingClick()
    }
}
