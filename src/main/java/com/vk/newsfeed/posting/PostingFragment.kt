/*
 * Hosts the post editor. onCreate reuses or creates the shared PostingRequests instance and builds
 * a PostingPresenter around this fragment. onCreateView builds five view parts (header, text,
 * attachments, settings, bottom panel), pairs each with its own sub-presenter and passes those to
 * the main presenter. onViewCreated binds every part to the layout and then restores state from
 * the arguments; onDestroyView reports the draft and unbinds the parts, and onDestroy clears the
 * shared instance. The remaining methods implement PostingViewContract as toasts, confirmation
 * dialogs and activity results.
 */
package com.vk.newsfeed.posting

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.Screen
import com.vk.core.util.ToastUtils
import com.vk.newsfeed.posting.viewpresenter.PostingBottomPanel
import com.vk.newsfeed.posting.viewpresenter.attachments.AttachmentsController
import com.vk.newsfeed.posting.viewpresenter.attachments.AttachmentsPresenterImpl
import com.vk.newsfeed.posting.viewpresenter.header.HeaderPostingPresenter
import com.vk.newsfeed.posting.viewpresenter.header.HeaderPostingView
import com.vk.newsfeed.posting.viewpresenter.settings.FragmentPostponeDialogLauncher
import com.vk.newsfeed.posting.viewpresenter.settings.PostingSettingsPresenterImpl
import com.vk.newsfeed.posting.viewpresenter.settings.PostingSettingsViewImpl
import com.vk.newsfeed.posting.viewpresenter.text.PostTextPresenter
import com.vk.newsfeed.posting.viewpresenter.text.PostTextViewPresenter
import io.reactivex.disposables.Disposable
import sova.api.ApiRequest2
import sova.api.ErrorMessages
import sova.x.AlertDialogs
import sova.x.R

class PostingFragment : BaseFragment(), PostingContract.PostingViewContract {

    /**
     * First holds the inflated layout, then the posting_root_layout child found in onViewCreated;
     * cleared in onDestroyView.
     */
    private var rootView: View? = null
    private var editTextView: View? = null

    private lateinit var presenter: PostingPresenter
    /**
     * Filled in onCreateView in the order header, text, attachments, settings, bottom panel; every
     * later bind and unbind walks this order.
     */
    private lateinit var postingViews: ArrayList<PostingViewContracts.PostingView<*>>
    private lateinit var interactor: PostingRequests
    private var attachmentsView: View? = null

    /**
     * Lazy, so the builder is made on first show, when the activity is attached, and reused; each
     * show call makes a new dialog from it.
     */
    private val exitNewPostDialogBuilder: AlertDialog.Builder by lazy {
        AlertDialogs.Builder(activity)
            .setTitle(R.string.confirm)
            .setMessage(R.string.confirm_close_post)
            .setPositiveButton(R.string.delete, exitListener)
            .setNegativeButton(R.string.cancel, null)
    }

    private val exitEditPostDialogBuilder: AlertDialog.Builder by lazy {
        AlertDialogs.Builder(activity)
            .setTitle(R.string.confirm)
            .setMessage(R.string.confirm_close_post_edit)
            .setPositiveButton(R.string.reg_continue, exitListener)
            .setNegativeButton(R.string.cancel, null)
    }

    /**
     * Confirming here calls presenter.retry, which reruns publishing even though nothing changed.
     */
    private val publishWithoutChangesDialogBuilder: AlertDialog.Builder by lazy {
        AlertDialogs.Builder(activity)
            .setTitle(R.string.confirm)
            .setMessage(R.string.posting_confirm_publish_without_changes)
            .setPositiveButton(R.string.publish_suggested, object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    presenter.retry()
                }
            })
            .setNegativeButton(R.string.cancel, null)
    }

    /**
     * Shared by both exit dialogs. Because it is lazy, it is read only when a builder is first
     * built, so the declaration order does not matter. It records the draft id before finishing so
     * the draft is handled before the activity goes.
     */
    private val exitListener: DialogInterface.OnClickListener by lazy {
        object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                presenter.updateDraftId()
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only creates an instance when none exists, so a PostingRequests already set is reused;
        // the !! below relies on this line having set one.
        if (PostingRequests.getInstance() == null) PostingRequests.setInstance(PostingRequests())
        interactor = PostingRequests.getInstance()!!
        presenter = PostingPresenter(this, interactor)
        postingViews = arrayListOf()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater?.inflate(R.layout.fragment_posting, container, false) as View
        rootView = view

        // Lets the settings presenter open the postpone date dialog from this fragment.
        val postponeDialogLauncher = FragmentPostponeDialogLauncher(this)

        val headerView = HeaderPostingView()
        postingViews.add(headerView)

        val postTextViewPresenter = PostTextViewPresenter()
        postingViews.add(postTextViewPresenter)
        val attachmentsPresenter = AttachmentsPresenterImpl(this)
        postingViews.add(attachmentsPresenter)
        val postingSettingsView = PostingSettingsViewImpl()
        postingViews.add(postingSettingsView)

        val bottomPresenter = PostingBottomPanel()
        postingViews.add(bottomPresenter)
        // Two-way link: the panel reports its clicks to the presenter, and the presenter calls the
        // panel back through setCallbacks.
        bottomPresenter.setListener(presenter)
        presenter.setCallbacks(bottomPresenter)

        // Each apply block registers the sub-presenter with its view before the main presenter
        // receives it, so the view and presenter point at each other.
        presenter.setHeaderPresenter(HeaderPostingPresenter(presenter, headerView, interactor).apply {
            headerView.setAuthorSelectListener(this)
        })

        presenter.setTextPresenter(PostTextPresenter(presenter, postTextViewPresenter).apply {
            postTextViewPresenter.setPresenter(this)
        })

        presenter.setAttachmentsHolder(AttachmentsController(presenter, attachmentsPresenter).apply {
            attachmentsPresenter.setCallback(this)
        })

        presenter.setSettingsView(PostingSettingsPresenterImpl(presenter, postingSettingsView, postponeDialogLauncher).apply {
            postingSettingsView.bindPresenter(this)
        })

        return view
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Replaces the whole inflated layout with its root child, which is the view cleared later
        // in onDestroyView.
        rootView = view?.findViewById(R.id.posting_root_layout)
        editTextView = view?.findViewById(R.id.posting_edit_text)
        attachmentsView = view?.findViewById(R.id.posting_attachments_view)

        // Binds every part in list order; if view is null, no part is bound.
        postingViews.forEach { if (view != null) it.bind(view) }

        // Runs after every part is bound, so the restored draft reaches views that are already
        // bound.
        presenter.restoreState(arguments)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Locks the screen to portrait. On API 23 and up, and only on phones, it colors the status
        // bar and sets the light flag so the icons turn dark. The check matters because that flag
        // exists only from API 23, and the assignment replaces any other systemUiVisibility flags.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Screen.isTablet(activity)) {
            val window = activity.window
            window.statusBarColor = ContextCompat.getColor(activity, R.color.not_placeholder_color)
            val decorView = activity.window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed(): Boolean {
        // The presenter gets the back press first, for example to show an exit dialog; only if it
        // declines does the default handling run.
        if (presenter.onBackPressed()) return true
        return super.onBackPressed()
    }

    override fun onPause() {
        // Saves before super.onPause so the draft is kept while the presenter and views still
        // exist.
        presenter.maybeSaveDraft()
        super.onPause()
    }

    override fun onDestroyView() {
        rootView = null
        editTextView = null
        attachmentsView = null

        // Reports the draft before the parts unbind, while their views are still attached.
        presenter.onDraftChanged()
        postingViews.forEach { it.unbind() }
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Clears the shared instance so the next onCreate builds a new PostingRequests.
        PostingRequests.setInstance(null)
        super.onDestroy()
    }

    override fun runDelayed(action: () -> Unit, delay: Long) {
        postToMainDelayed(action, delay)
    }

    override fun sendBroadcast2(intent: Intent) {
        activity.sendBroadcast(intent, "sova.x.permission.ACCESS_DATA")
    }

    override fun finish() {
        activity.finish()
    }

    override fun finishWithResult(intent: Intent?) {
        // The result is RESULT_OK either way; a null intent only means no data goes back to the
        // caller.
        if (intent != null) activity.setResult(Activity.RESULT_OK, intent)
        else activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }

    override fun getContext(): Context {
        return activity
    }

    override fun wrapProgress(request: ApiRequest2<*>): ApiRequest2<*> {
        return request.wrapProgress(activity)
    }

    override fun addDisposable(disposable: Disposable) {
        // Hands the disposable to disposeOnDestroy.
        disposeOnDestroy(disposable)
    }

    override fun showAttachmentsLimit(max: Int) {
        showToast(getString(R.string.attachments_limit, max))
    }

    override fun showPostEditSaved() {
        showToastRes(R.string.post_edit_saved)
    }

    override fun showWallOk() {
        showToastRes(R.string.wall_ok)
    }

    override fun showPostponeAlreadyExists() {
        showToastRes(R.string.postpone_error_already_exists)
    }

    override fun showPostponePerDay() {
        showToastRes(R.string.postpone_error_per_day)
    }

    override fun showPostponeTooMany() {
        showToastRes(R.string.postpone_error_too_many)
    }

    override fun showWallPostponed(dateString: String) {
        showToast(getString(R.string.wall_postponed, dateString))
    }

    override fun showInvalidDate() {
        showToastRes(R.string.invalid_date)
    }

    override fun showLongTextError() {
        showToastRes(R.string.newsfeed_newpost_long_text)
    }

    override fun showAttachmentForbidden() {
        showToastRes(R.string.newsfeed_newpost_attachment_adding_forbidden)
    }

    override fun showSuggestionForbidden() {
        showToastRes(R.string.newpost_error_community_forbid_suggestion)
    }

    override fun showAccessError() {
        showToastRes(R.string.err_access)
    }

    override fun showWallAccessError() {
        showToastRes(R.string.posting_error_wall_access)
    }

    override fun showError() {
        showToastRes(R.string.error)
    }

    override fun showExitNewPostDialog() {
        exitNewPostDialogBuilder.show()
    }

    override fun showExitEditPostDialog() {
        exitEditPostDialogBuilder.show()
    }

    override fun showPublishWithoutChangesDialog() {
        publishWithoutChangesDialogBuilder.show()
    }

    override fun showApiError(code: Int, errors: String?) {
        showToast(ErrorMessages.getErrorMessage(activity, code, errors))
    }

    private fun showToastRes(@StringRes message: Int) {
        showToast(activity.getString(message))
    }

    companion object {

        /**
         * Skips null or empty text, for example when ErrorMessages yields nothing for an error
         * code. Placed in the companion because it uses no fragment state.
         */
        private fun showToast(message: String?) {
            if (message != null && message.isNotEmpty()) ToastUtils.showToast(message)
        }
    }
}
