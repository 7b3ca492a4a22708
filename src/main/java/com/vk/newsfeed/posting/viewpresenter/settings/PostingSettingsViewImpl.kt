/*
 * Finds the posting settings rows in an inflated layout, sends their clicks to the bound presenter
 * by view id, and shows the presenter's state through row visibility, text and tint. Each
 * visibility property stores its flag and also shows or hides its widget, so the presenter can
 * read the flags back when it decides whether the panel is visible. Widget references exist only
 * between onViewCreated and onDestroyView. Outside that window, calls update the stored flags but
 * leave the widgets untouched. Accent tint marks a chosen date, a signed post or friends-only
 * visibility, and default tint marks the alternatives.
 */
package com.vk.newsfeed.posting.viewpresenter.settings

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.support.v4.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.vk.core.view.TintTextView
import com.vk.extensions.setVisible
import com.vk.newsfeed.posting.PostingSettingsContract
import com.vk.newsfeed.posting.settings.PostingPostponeSettingsDialogFragment

import java.util.Date

import sova.x.R
import sova.x.TimeUtils

class PostingSettingsViewImpl : PostingSettingsContract.View, View.OnClickListener {
    /**
     * Built on first showPostponeMenu, using rootLayout's context at that moment. Labels fall back
     * to empty strings if the layout is gone, and item index 0 or 1 matches the order of the
     * array.
     */
    private val menuDialog: AlertDialog by lazy {
        AlertDialog.Builder(rootLayout?.context)
                .setItems(arrayOf(
                        rootLayout?.context?.getString(R.string.posting_postpone_change) ?: "",
                        rootLayout?.context?.getString(R.string.posting_postpone_remove) ?: ""
                )) { _, which ->
                    when (which) {
                        0 -> presenter?.changePostponeDate()
                        1 -> presenter?.removePostponeDate()
                    }
                }
                .create()
    }
    private var scrollView: View? = null
    private var rootLayout: ViewGroup? = null
    private var linearLayout: ViewGroup? = null
    private var bottomLayout: ViewGroup? = null
    private var locationText: TextView? = null
    private var adText: TextView? = null
    private var postponeText: TintTextView? = null
    private var visibilityText: TintTextView? = null
    private var signatureText: TintTextView? = null

    /**
     * The backing field is always updated, even when the widget is null. onViewCreated does not
     * reapply these stored flags to the newly found widgets.
     */
    override var isLocationSettingVisible: Boolean = false
        set(visible) {
            field = visible
            locationText?.setVisible(visible)
        }

    override var isAdSettingVisible: Boolean = false
        set(visible) {
            field = visible
            adText?.setVisible(visible)
        }

    override var isVisibilitySettingVisible: Boolean = false
        set(visible) {
            field = visible
            visibilityText?.setVisible(visible)
        }

    override var isPostponeSettingVisible: Boolean = false
        set(visible) {
            field = visible
            postponeText?.setVisible(visible)
        }

    override var isSignatureSettingVisible: Boolean = false
        set(visible) {
            field = visible
            signatureText?.setVisible(visible)
        }

    /**
     * Starts true while every row flag starts false, so the panel stays visible until the
     * presenter first recomputes it.
     */
    override var isSettingsVisible: Boolean = true
        set(visible) {
            field = visible
            scrollView?.setVisible(visible)
        }

    /**
     * bindPresenter must run before this method, or the onViewAttached call at the end reaches no
     * presenter. The rows get their default tint before the presenter is told the view is
     * attached.
     */
    override fun onViewCreated(view: View) {
        rootLayout = view.findViewById<ViewGroup>(R.id.posting_root_layout)
        linearLayout = view.findViewById<ViewGroup>(R.id.posting_linear_layout)
        bottomLayout = view.findViewById<ViewGroup>(R.id.posting_bottom_layout)
        scrollView = view.findViewById(R.id.posting_settings_scroll_view)
        locationText = view.findViewById<TextView>(R.id.posting_setting_location_text)
        locationText?.setOnClickListener(this)
        adText = view.findViewById<TextView>(R.id.posting_setting_ad_text)
        adText?.setOnClickListener(this)
        postponeText = view.findViewById<TintTextView>(R.id.posting_setting_postpone_text)
        postponeText?.setOnClickListener(this)
        visibilityText = view.findViewById<TintTextView>(R.id.posting_setting_visibility_text)
        visibilityText?.setOnClickListener(this)
        signatureText = view.findViewById<TintTextView>(R.id.posting_setting_group_signature_text)
        signatureText?.setOnClickListener(this)
        postponeText?.applyDefaultTint()
        visibilityText?.applyDefaultTint()
        signatureText?.applyDefaultTint()
        presenter?.onViewAttached()
    }

    /**
     * The presenter is told first, while the widgets still exist. After this, every setter and
     * show method only changes fields.
     */
    override fun onDestroyView() {
        presenter?.onViewDetached()
        adText = null
        locationText = null
        postponeText = null
        visibilityText = null
        signatureText = null
        bottomLayout = null
        scrollView = null
        linearLayout = null
        rootLayout = null
    }

    override fun onClick(v: View?) {
        // A null view ends the handler; ids not in the list are ignored.
        when (v?.id ?: return) {
            R.id.posting_setting_ad_text -> presenter?.onAdClick()
            R.id.posting_setting_location_text -> presenter?.onLocationClick()
            R.id.posting_setting_visibility_text -> presenter?.onVisibilityClick()
            R.id.posting_setting_postpone_text -> presenter?.onPostponeClick()
            R.id.posting_setting_group_signature_text -> presenter?.onSignatureClick()
        }
    }


    /**
     * Every use goes through ?., so clicks and menu choices made before bindPresenter, or after it
     * is given null, do nothing.
     */
    private var presenter: PostingSettingsContract.Presenter? = null

    fun bindPresenter(presenter: PostingSettingsContract.Presenter?) {
        this.presenter = presenter
    }

    override fun setLocationText(text: String) {
        locationText?.text = text
    }

    @SuppressLint("SetTextI18n")
    override fun setPostponeDate(date: Date) {
        val context = postponeText?.context
        val atContext = context?.getString(R.string.date_at) ?: ""
        // TimeUtils.formatDate takes seconds, so milliseconds are divided by 1000 and narrowed to
        // Int; for example 1_500_000_000_123 ms becomes 1_500_000_000. The text is never empty
        // because it always contains the spaced separator, so substring(0, 1) below has a
        // character to take.
        val dateText = TimeUtils.formatDate((date.time / 1_000).toInt()) + " $atContext " +
                PostingPostponeSettingsDialogFragment.timeFormat.format(date)
        // Capitalize only the first letter of the composed text
        postponeText?.text = dateText.substring(0, 1).toUpperCase() + dateText.substring(1)
        postponeText?.applyAccentTint()
    }

    override fun showPostponeNow() {
        postponeText?.text = postponeText?.context?.getString(R.string.posting_settings_now)
        postponeText?.applyDefaultTint()
    }

    override fun showWithoutSignature() {
        signatureText?.text = signatureText?.context?.getString(R.string.newsfeed_newpost_without_sign)
        signatureText?.applyDefaultTint()
    }

    override fun showWithSignature() {
        signatureText?.text = signatureText?.context?.getString(R.string.post_from_group_signed)
        signatureText?.applyAccentTint()
    }

    override fun showVisibleForAll() {
        visibilityText?.text = visibilityText?.context?.getString(R.string.newsfeed_newpost_for_all)
        visibilityText?.applyDefaultTint()
    }

    override fun showVisibleForFriends() {
        visibilityText?.text = visibilityText?.context?.getString(R.string.newsfeed_newpost_for_friends)
        visibilityText?.applyAccentTint()
    }

    override fun showPostponeMenu() {
        menuDialog.show()
    }
}

private fun TintTextView.applyAccentTint() {
    // Without a context, the colour falls back to 0. One colour is used for background, drawables
    // and text alike.
    val color = context?.let { ContextCompat.getColor(it, R.color.accent_blue) } ?: 0
    setBackgroundTint(color)
    setDrawableTint(color)
    setTextColor(color)
}

/**
 * Unlike the accent tint, the left and right drawables get separate colours here, and each one
 * falls back to 0 when there is no context.
 */
private fun TintTextView.applyDefaultTint() {
    setBackgroundTint(context?.let { ContextCompat.getColor(it, R.color.newpost_settings_drawable_border) } ?: 0)
    setDrawableLeftTint(context?.let { ContextCompat.getColor(it, R.color.light_gray) } ?: 0)
    setDrawableRightTint(context?.let { ContextCompat.getColor(it, R.color.newpost_settings_drawable_right_tint) } ?: 0)
    setTextColor(context?.let { ContextCompat.getColor(it, R.color.caption_gray) } ?: 0)
}
