/*
 * Hosts the post preview screen and acts as the passive view for a presenter that it creates. It
 * builds the presenter and adapter in onCreate, looks up its views in onViewCreated, and only then
 * calls init, so callbacks can already reach the widgets. Clicks and retries go to the presenter.
 * The presenter's results come back as calls that change visibility, fill the header and list, or
 * set the activity result and finish it.
 */
package com.vk.newsfeed.postpreview

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.ToastUtils
import com.vk.extensions.setVisible
import com.vk.imageloader.view.VKImageView
import com.vk.lists.DefaultErrorView
import com.vk.newsfeed.postpreview.PostPreviewContract.PostPreviewView
import com.vk.newsfeed.postpreview.PostPreviewContract.Presenter
import io.reactivex.disposables.Disposable
import sova.x.R
import sova.api.ErrorMessages
import sova.api.ApiRequest2
import sova.app.ui.posts.FeedItem

class PostPreviewFragment : BaseFragment(), View.OnClickListener, PostPreviewView {
    /**
     * Fields are nullable because views are dropped in onDestroyView. Calls that arrive after that
     * do nothing through the safe calls.
     */
    private var presenter: Presenter? = null

    private var progressBar: View? = null
    private var contentLayout: ViewGroup? = null
    private var errorView: DefaultErrorView? = null

    private var userAvatar: VKImageView? = null
    private var appAvatar: VKImageView? = null
    private var appTitleText: TextView? = null
    private var recyclerView: RecyclerView? = null
    private var publishButton: TextView? = null
    private var adapter: PostPreviewAdapter? = null

    /**
     * Presenter and adapter are created once per fragment and kept if the view is rebuilt. The
     * RecyclerView is given the same adapter again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        presenter = PostPreviewPresenter(this)
        adapter = PostPreviewAdapter()
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // If the inflater is null, the cast fails, because the result would be null.
        return inflater?.inflate(R.layout.postpreview_fragment, container, false) as View
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        contentLayout = view?.findViewById(R.id.postpreview_content_layout)

        // header
        userAvatar = view?.findViewById(R.id.postpreview_user_avatar)
        appAvatar = view?.findViewById(R.id.postpreview_app_avatar_image)
        appTitleText = view?.findViewById(R.id.postpreview_app_title_text)

        // progress
        progressBar = view?.findViewById(R.id.postpreview_progressbar)

        // error
        errorView = view?.findViewById(R.id.postpreview_error_view)
        errorView?.setRetryClickListener { presenter?.onRetryClick() }

        // buttons
        publishButton = view?.findViewById(R.id.postpreview_publish_button)
        // One listener serves both buttons, and onClick tells them apart by view id.
        publishButton?.setOnClickListener(this)

        val closeButton = view?.findViewById<View>(R.id.postpreview_close_button)
        closeButton?.setOnClickListener(this)

        // content
        recyclerView = view?.findViewById(R.id.postpreview_recycler_view)
        recyclerView?.adapter = this.adapter
        recyclerView?.layoutManager = LinearLayoutManager(activity)

        // Runs last so every view is bound before the presenter reacts. It throws if the fragment
        // was started without arguments.
        presenter?.init(arguments!!)
    }

    /**
     * Only view references are cleared. The presenter and the adapter with its items stay.
     */
    override fun onDestroyView() {
        progressBar = null
        errorView = null
        publishButton = null
        recyclerView = null
        userAvatar = null
        appAvatar = null
        appTitleText = null
        contentLayout = null
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.postpreview_close_button -> presenter?.onCloseClick()
            R.id.postpreview_publish_button -> presenter?.onPublishClick()
        }
    }

    override fun onBackPressed(): Boolean {
        // Back always reports a cancelled result before the default handling.
        activity?.setResult(Activity.RESULT_CANCELED)
        return super.onBackPressed()
    }

    override fun addDisposable(disposable: Disposable) {
        // Subscriptions are handed to the base fragment's disposeOnPause.
        disposable.disposeOnPause()
    }

    override fun finishWithResult(errorCode: Int?, text: String?) {
        // Both null means a plain cancel. Otherwise result code 10 carries the extras. For
        // example, errorCode 5 and text null send code 5 with a null description.
        if (errorCode == null && text == null) {
            activity?.setResult(Activity.RESULT_CANCELED)
            activity?.finish()
        } else {
            activity?.setResult(10, Intent().putExtra("code", errorCode).putExtra("description", text))
        }
        activity?.finish()
    }

    override fun finishWithPostId(postId: Int) {
        // Success returns RESULT_OK with the new post id under "postId".
        activity?.setResult(Activity.RESULT_OK, Intent().putExtra("postId", postId))
        activity?.finish()
    }

    override fun showItems(items: List<FeedItem>) {
        adapter?.addItems(items)
    }

    override fun showApiError(code: Int, message: String?) {
        // Turns the API code and server message into user text and shows it as a toast.
        val msg = ErrorMessages.getErrorMessage(activity, code, message)
        ToastUtils.showToast(msg)
    }

    override fun wrapProgress(request: ApiRequest2<*>): ApiRequest2<*> {
        return request.wrapProgress(activity)
    }

    override fun showHeader(name: String, avatar: String, isCommunity: Boolean) {
        // The avatar argument goes to the app avatar image. The user avatar is set separately by
        // loadUserAvatar.
        appAvatar?.load(avatar)
        val title: String? = if (isCommunity)
            activity?.getString(R.string.postpreview_title_community_wall, name)
        else
            activity?.getString(R.string.postpreview_title_user_wall, name)
        val titleSpannable = SpannableString(title)
        // highlight bold
        val index = activity?.getString(if (isCommunity) R.string.postpreview_title_community_wall else R.string.postpreview_title_user_wall)?.indexOf("%s")
        if (index != null) titleSpannable.setSpan(StyleSpan(Typeface.BOLD), index, index + name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        appTitleText?.text = titleSpannable
    }

    override fun loadUserAvatar(url: String) {
        userAvatar?.load(url)
    }

    override fun setPublishEnabled(isEnabled: Boolean) {
        publishButton?.isEnabled = isEnabled
    }

    override fun setProgressVisible(isVisible: Boolean) {
        progressBar?.setVisible(isVisible)
    }

    override fun setContentVisible(isVisible: Boolean) {
        contentLayout?.setVisible(isVisible)
    }

    override fun setErrorVisible(isVisible: Boolean) {
        errorView?.setVisible(isVisible)
    }

    override fun showError() {
        activity?.getString(R.string.error)?.let { ToastUtils.showToast(it) }
    }

    override fun getAppAvatarSize(): Int {
        // Falls back to 0 when the fragment is not attached.
        return activity?.resources?.getDimensionPixelSize(R.dimen.newsfeed_post_preview_app_avatar_size) ?: 0
    }

    companion object
}
