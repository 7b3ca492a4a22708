/*
 * Gathers a post's state from its helper presenters and publishes it. Text arrives from the text
 * presenter through onTextChanged, and the wall arrives from the header through onTargetSelected.
 * Attachments are read live from the attachments editor, while the boolean choices are kept here
 * and passed into the settings screen. The helpers must be set before restoreState, because it
 * writes into them and skips any still null. publish first uploads the pending attachments, then
 * sends one request through the interactor; on success the draft is dropped and the view finishes
 * with the new entry.
 */
package com.vk.newsfeed.posting

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.vk.newsfeed.posting.attachments.PostingAttachActivity
import com.vk.newsfeed.posting.attachments.gallery.PostingAttachGalleryFragment
import com.vk.newsfeed.posting.attachments.mention.PostingAttachMentionFragment
import com.vk.newsfeed.posting.dto.PostingDraft
import com.vk.newsfeed.posting.dto.PostingParams
import com.vk.newsfeed.posting.settings.PostingSettingsBuilder
import com.vk.poll.fragments.PollEditorFragment
import com.vk.newsfeed.posting.viewpresenter.text.PostTextPresenter
import com.vk.sharing.target.Target
import io.reactivex.disposables.Disposable
import sova.api.ApiRequest2
import sova.api.Group
import sova.api.ResultListener
import sova.x.NewsEntry
import sova.x.UserProfile
import sova.x.attachments.Attachment
import sova.x.attachments.GeoAttachment
import sova.x.attachments.LinkAttachment
import sova.x.attachments.PendingPhotoAttachment
import sova.x.attachments.PinnedMessageMigration
import sova.x.attachments.PhotoAttachment
import sova.x.attachments.PollAttachment
import sova.x.auth.AuthSession
import sova.x.upload.UploadManager
import sova.x.upload.UploadReceiver
import java.util.Date

/**
 * The post editor's main presenter: it holds the post (text from the text presenter, attachments from the
 * attachments controller, the wall from the header, the settings) and publishes it through WallPost.
 */
class PostingPresenter(private val view: PostingContract.PostingViewContract,
                       private val interactor: PostingRequests) :
        PostingContract.PostingPresenterContract, PostingContract.Presenter {

    /**
     * Helpers are wired after construction and called only through ?., so a helper not yet set is
     * skipped without error.
     */
    private var screen: PostingScreen? = null
    private var headerPresenter: HeaderContract.HeaderPresenter? = null
    private var textPresenter: PostTextPresenter? = null
    private var attachmentsHolder: AttachmentsContract.AttachmentsEditor? = null
    private var settings: PostingSettingsContract.Presenter? = null

    private var target: Target? = null
    /**
     * Positive for a user's wall, negative for a community's; publish passes ownerId < 0 as the
     * community flag.
     */
    private var ownerId = 0
    /**
     * Mirrors the text presenter's text; back, draft saving and publish all treat blank text with
     * no attachments as an empty post.
     */
    private var text = ""
    private var geo: GeoAttachment? = null
    private var commentsOff = false
    private var commentsClosing = false
    private var pinned = false
    private var facebook = false
    private var twitter = false
    private var ad = false
    private var fromDraft = false
    /**
     * Stays -1 unless the arguments name a suggestion.
     */
    private var situationalSuggestId = -1
    /**
     * Once set, maybeSaveDraft saves nothing more for this editor.
     */
    private var draftDone = false

    override var isFriendsOnly = false
    override var isSigned = false
    override var publishDate: Date? = null

    fun setCallbacks(screen: PostingScreen) {
        this.screen = screen
    }

    fun setHeaderPresenter(presenter: HeaderContract.HeaderPresenter) {
        headerPresenter = presenter
    }

    fun setTextPresenter(presenter: PostTextPresenter) {
        textPresenter = presenter
    }

    fun setAttachmentsHolder(holder: AttachmentsContract.AttachmentsEditor) {
        attachmentsHolder = holder
    }

    fun setSettingsView(presenter: PostingSettingsContract.Presenter) {
        settings = presenter
    }

    fun getContext(): Context = view.getContext()

    /** The arguments of PostingFragmentBuilder: the wall ("uid", else the user's own), the text, a kept draft. */
    fun restoreState(args: Bundle?) {
        // Runs before ownerId is read from the arguments, so the ownerId kept here comes from the
        // arguments.
        headerPresenter?.selectCurrentUser()
        ownerId = args?.getInt("uid", 0) ?: 0
        // 0 covers null arguments and a missing "uid", and it falls back to the session's own uid.
        if (ownerId == 0) ownerId = AuthSession.current().uid
        args?.getString("text")?.let { textPresenter?.setText(it) }
        // a post begun from a suggestion of the news: its attachments, and the suggestion it answers
        args?.getParcelableArray("attachments")?.forEach { attachmentsHolder?.addAttachment(it as Attachment) }
        situationalSuggestId = args?.getInt("fromSituationalSuggest", -1) ?: -1
        // A draft's text replaces any "text" argument set above, and its attachments are added
        // after those from the "attachments" argument.
        args?.getParcelable<PostingDraft>("draft")?.let { draft ->
            fromDraft = true
            PostingDraftStore.trackDraftOpen()
            textPresenter?.setText(draft.text)
            draft.attachments.forEach { attachmentsHolder?.addAttachment(it) }
        }
    }

    fun onResume() {}

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results and results with no data are ignored.
        if (resultCode == Activity.RESULT_OK && data != null) onResult(data)
    }

    /** Back with a post begun asks before dropping it. */
    fun onBackPressed(): Boolean {
        // false lets the caller leave at once; true means the exit dialog was shown in its place.
        if (text.isBlank() && getAttachmentCount() == 0) return false
        view.showExitNewPostDialog()
        return true
    }

    /** A new post left unpublished is kept (PostingDraftStore) for the next opening. */
    fun maybeSaveDraft() {
        if (draftDone || (text.isBlank() && getAttachmentCount() == 0)) return
        // The attachments are copied into a new list for the draft.
        PostingDraftStore.saveDraft(PostingDraft(text, ArrayList(getAttachments())))
    }

    fun onDraftChanged() {}

    /** The post is dropped on leaving: no draft is kept. */
    fun updateDraftId() {
        // Also reached after a successful publish, through the request callback.
        draftDone = true
        PostingDraftStore.removeDraft()
    }

    fun retry() {
        publish()
    }

    /** Publishes the post to the chosen wall; the device's pictures and videos are uploaded first, their results take their places. */
    override fun publish() {
        // An empty post sends nothing.
        if (text.isBlank() && getAttachmentCount() == 0) return
        // A copy, so upload results can replace entries without changing the editor's own list.
        val attachments = ArrayList(getAttachments())
        val pending = attachments.filterIsInstance<PinnedMessageMigration>()
        // With nothing to upload, the request is sent at once.
        if (pending.isEmpty()) return publish(attachments)
        // Counts the uploads still running; each onDone lowers it, and the call that reaches 0
        // publishes, so three pending items publish after the third onDone.
        var left = pending.size
        pending.forEach { attachment ->
            (attachment as? PendingPhotoAttachment)?.apply { setOnWall(true); setOwnerId(ownerId) }
            val task = attachment.createUploadTask(getContext())
            UploadReceiver(task.uploadId, object : UploadReceiver.ResultListener {
                override fun onDone(uploadId: Int, result: Attachment?) {
                    // The upload result takes its pending item's place by index; a null result
                    // leaves the pending item in the list.
                    if (result != null) attachments[attachments.indexOf(attachment as Attachment)] = result
                    if (--left == 0) publish(attachments)
                }

                override fun onFailed() {
                    // The error is shown with code -1 and no message; the counter is not lowered
                    // here, and retry runs publish again from the start.
                    view.showApiError(-1, null)
                }
            }).register()
            // The receiver is registered before the task is queued.
            UploadManager.enqueue(getContext(), task)
        }
    }

    private fun publish(attachments: List<Attachment>) {
        // Always null here; a community wall is passed only through ownerId < 0 and the target.
        val group: Group? = null
        val params = PostingParams(text, attachments, target, ownerId, ownerId < 0, group,
                isFriendsOnly = isFriendsOnly, isFacebook = facebook, isTwitter = twitter, isSigned = isSigned,
                isMarkAsAds = ad, isCloseComments = commentsClosing, publishDate = publishDate, geoAttachment = geo,
                situationalSuggestId = situationalSuggestId)
        @Suppress("UNCHECKED_CAST")
        val request = view.wrapProgress(interactor.buildEditPostRequest(params)) as ApiRequest2<NewsEntry?>
        request.setCallback(object : ResultListener<NewsEntry?> {
            override fun onResult(result: NewsEntry?) {
                // A post made from a reopened draft is counted before the draft is removed.
                if (fromDraft) PostingDraftStore.trackDraftPost()
                updateDraftId()
                view.showWallOk()
                // The entry goes back to the caller under "entry"; a null result finishes with no
                // data.
                view.finishWithResult(if (result != null) Intent().putExtra("entry", result) else null)
            }

            override fun onError(apiError: ApiRequest2.ApiError) {
                view.showApiError(apiError.code, apiError.message)
            }
        }).exec()
    }

    /**
     * The settings screen's answer sets the choices; a picked mention goes into the text, a photo from the
     * user's albums ("photoVk"), the device's pictures and videos ("result_attachments") and a new poll ("poll")
     * into the attachments.
     */
    override fun onResult(data: Intent) {
        // Only the settings answer is checked by "fb"; it sets all four choices at once, and any
        // missing key reads as false.
        if (data.hasExtra("fb")) {
            facebook = data.getBooleanExtra("fb", false)
            twitter = data.getBooleanExtra("tw", false)
            ad = data.getBooleanExtra("ad", false)
            commentsClosing = data.getBooleanExtra("commentsClosing", false)
            return
        }
        // Each branch returns after handling its extra, so one result adds only one kind of item.
        data.getParcelableExtra<PhotoAttachment>("photoVk")?.let {
            attachmentsHolder?.addAttachment(it)
            return
        }
        data.getParcelableExtra<PollAttachment>("poll")?.let {
            attachmentsHolder?.addAttachment(it)
            return
        }
        data.getBundleExtra("result_attachments")?.let { picked ->
            val videos = picked.getBooleanArray("result_video_flags")
            picked.getParcelableArrayList<Uri>("result_files")?.forEachIndexed { i, uri ->
                val file = uri.toString()
                when {
                    videos?.getOrNull(i) == true -> attachmentsHolder?.createPendingVideo(file)
                    // A picture whose URL is already in the editor is not added again; with no
                    // editor, hasPhotoUrl yields null, and null from the when adds nothing.
                    attachmentsHolder?.hasPhotoUrl(file) == false -> PendingPhotoAttachment(file)
                    else -> null
                }?.let { attachmentsHolder?.addAttachment(it) }
            }
            return
        }
        val user = data.getParcelableExtra<UserProfile>("user")
        val group = data.getParcelableExtra<Group>("mentionGroup")
        // With no user and no community there is no mention, and the method returns without
        // inserting.
        val mention = when {
            // A user with uid 5 named Ann Lee gives "[id5|Ann Lee] " with a trailing space; a
            // community uses the club prefix and its id.
            user != null -> "[id${user.uid}|${user.fullName}] "
            group != null -> "[club${group.id}|${group.name}] "
            else -> return
        }
        // Inserted at text.length, the end of the text last reported through onTextChanged.
        textPresenter?.insertText(text.length, mention, false)
    }

    override fun getText(): String = text

    override fun getAttachments(): List<Attachment> = attachmentsHolder?.attachments ?: listOf()

    override fun getAttachmentCount(): Int = attachmentsHolder?.getAttachmentCount() ?: 0

    /**
     * With a maximum of 10, reaching ten attachments turns adding off.
     */
    override fun canAddAttachment(): Boolean = getAttachmentCount() < getMaxAttachments()

    override fun canAddAttachments(): Boolean = canAddAttachment()

    override fun getTarget(): Target? = target

    /**
     * Only asks the header to select; target and ownerId change here only in onTargetSelected.
     */
    override fun setTarget(target: Target) {
        headerPresenter?.selectTarget(target)
    }

    override fun onTargetSelected(target: Target) {
        this.target = target
        // A peer keeps its id and any other target is negated, so a community with id 42 posts to
        // owner -42.
        ownerId = if (target.isPeer) target.id else -target.id
    }

    override fun onTextChanged(text: String) {
        this.text = text
    }

    override fun setCommentsOff(off: Boolean) {
        commentsOff = off
    }

    override fun isCommentsOff(): Boolean = commentsOff

    override fun setCommentsClosing(closing: Boolean) {
        commentsClosing = closing
    }

    override fun isCommentsClosing(): Boolean = commentsClosing

    override fun onGeoAttached(geo: GeoAttachment?) {
        this.geo = geo
    }

    override fun onLinkAttached(link: LinkAttachment?) {
        link?.let { attachmentsHolder?.addAttachment(it) }
    }

    override fun setPinned(pinned: Boolean) {
        this.pinned = pinned
    }

    override fun isPinned(): Boolean = pinned

    override fun getGeoAttachment(): GeoAttachment? = geo

    override fun setPostponeDate(date: Date?) {
        // A null date clears the stored date but is not passed on to the settings presenter.
        publishDate = date
        date?.let { settings?.setPostponeDate(it) }
    }

    override fun getPostponeDate(): Date? = publishDate

    override fun resetText() {
        textPresenter?.setText("")
    }

    override fun updateSendButton() {}

    override fun isAttachmentsReady(): Boolean = true

    override fun showSettings() {}

    /** The settings screen with the current choices; its answer comes back through onResult. */
    override fun openSettings() {
        // Only the enabled choices are passed on; the answer comes back under request code 7
        // through onActivityResult to the "fb" branch of onResult.
        val builder = PostingSettingsBuilder(getContext())
        if (facebook) builder.withFacebook()
        if (twitter) builder.withTwitter()
        if (ad) builder.withAd()
        if (commentsClosing) builder.withCommentsClosing()
        (view as? Fragment)?.let { builder.startFragmentForResult(it, 7) }
    }

    override fun onClose() {
        // Finishes directly only for an empty post; otherwise the exit dialog decides.
        if (!onBackPressed()) view.finish()
    }

    /**
     * 0: the photo page, 6: the mention page of the attach screens, 5: the poll editor (its poll comes back under "poll",
     * for the chosen wall); the other types are not offered here.
     */
    override fun selectAttachmentType(type: Int) {
        openAttachPicker(type)
    }

    override fun openAttachPicker(requestId: Int) {
        // The poll editor gets ownerId so its poll is made for the chosen wall, and its result
        // returns with this request code.
        if (requestId == 5) {
            (view as? Fragment)?.let { PollEditorFragment.Builder.create(view.getContext(), ownerId).start(it, requestId) }
            return
        }
        // Any other code opens nothing.
        val page = when (requestId) {
            0 -> PostingAttachGalleryFragment::class.java
            6 -> PostingAttachMentionFragment::class.java
            else -> return
        }
        (view as? Fragment)?.startActivityForResult(PostingAttachActivity.intent(view.getContext(), page, null), requestId)
    }

    override fun isPollDisabled(): Boolean = false

    override fun onViewsBound() {}

    override fun onAttachmentsUpdated() {}

    override fun onGeoRemoved() {
        geo = null
    }

    override fun onPostponeCleared() {
        publishDate = null
    }

    override fun addDisposable(disposable: Disposable) {
        view.addDisposable(disposable)
    }

    /**
     * The limit that canAddAttachment and canAddAttachments check against.
     */
    override fun getMaxAttachments(): Int = 10

    override fun checkChanges() {}

    override fun onPause() {}

    override fun refreshTextField() {}

    override fun getOwnerId(): Int = ownerId

    override fun onContentChanged() {}

    override fun onAttachmentCountChanged() {}

    override fun onHeaderToggled() {}

    override fun onLocationSettingClick() {}

    override fun onAdSettingClick() {
        // Flips the choice, unlike setAdChecked, which sets the value it is given.
        ad = !ad
    }

    override val isFacebookChecked: Boolean
        get() = facebook

    override val isTwitterChecked: Boolean
        get() = twitter

    override val isAdChecked: Boolean
        get() = ad

    override fun setFacebookChecked(checked: Boolean) {
        facebook = checked
    }

    override fun setTwitterChecked(checked: Boolean) {
        twitter = checked
    }

    override fun setAdChecked(checked: Boolean) {
        ad = checked
    }
}
