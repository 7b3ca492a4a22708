/*
 * Shows toggles for exporting a post to Facebook and Twitter, marking it as an ad and closing
 * comments, then hands the chosen values back to the hosting activity. onCreate reads the initial
 * states from the arguments, and onViewCreated binds the switches and applies the availability
 * flags. onCheckedChanged keeps the done button inactive until some switch differs from its
 * initial state. Done finishes the activity with RESULT_OK and an intent carrying the same four
 * keys the builder uses for initial states, while close finishes without setting a result.
 */
package com.vk.newsfeed.posting.settings

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton

import com.vk.common.fragment.BaseFragment
import com.vk.common.view.settings.SettingsSwitchView
import com.vk.core.util.Screen
import com.vk.extensions.setVisible

import sova.x.R
import sova.x.auth.AuthSession
import sova.x.ui.bubble.ShadowDrawable

class PostingSettingsFragment : BaseFragment(), View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * These hold the initial switch states taken from the arguments. onCheckedChanged compares the
     * live switches against them to decide whether anything changed.
     */
    private var fbChecked: Boolean = false
    private var twChecked: Boolean = false
    private var adChecked: Boolean = false
    private var commentsClosingChecked: Boolean = false

    /**
     * This is set the first time the done button is flashed, so the 250 ms pressed flash happens
     * at most once per fragment instance.
     */
    private var donePressed: Boolean = false
    private var facebookSwitch: SettingsSwitchView? = null
    private var twitterSwitch: SettingsSwitchView? = null
    private var adSwitch: SettingsSwitchView? = null
    private var commentsClosingSwitch: SettingsSwitchView? = null
    private var doneButton: AppCompatImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle or a missing key yields false because of the == true
        // comparison.
        fbChecked = arguments?.getBoolean("fb") == true
        twChecked = arguments?.getBoolean("tw") == true
        adChecked = arguments?.getBoolean("ad") == true
        commentsClosingChecked = arguments?.getBoolean("commentsClosing") == true
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater?.inflate(R.layout.fragment_posting_settings, container, false) as View
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Header
        view?.findViewById<View>(R.id.posting_settings_close_button)?.setOnClickListener(this)
        doneButton = view?.findViewById(R.id.posting_settings_done_button)
        // The done button starts greyed out and unclickable until a switch change makes
        // onCheckedChanged activate it.
        doneButton?.setColorFilter(ContextCompat.getColor(activity, R.color.newpost_done_inactive))
        doneButton?.setOnClickListener(this)
        doneButton?.setClickable(false)

        // Switches
        val socialExportForbidden = arguments.getBoolean("socialExportForbidden", false)
        val socialExportInvisible = arguments.getBoolean("socialExportInvisible", false)
        // This is 8 dp in pixels, used below as each switch's right padding while its other
        // paddings are kept.
        val p = com.vk.core.util.Screen.dpToPx(8)

        /* Facebook */
        facebookSwitch = view?.findViewById(R.id.posting_settings_facebook)
        facebookSwitch?.setTitleResId(R.string.newpost_export_fb)
        facebookSwitch?.setPadding(facebookSwitch?.paddingLeft ?: 0, facebookSwitch?.paddingTop ?: 0, p, facebookSwitch?.paddingBottom ?: 0)
        facebookSwitch?.setChecked(fbChecked)
        facebookSwitch?.setOnCheckedChangesListener(this)
        // The switch can be toggled only if the session reports Facebook export as available and
        // socialExportForbidden is absent. socialExportInvisible hides the switch independently of
        // that.
        facebookSwitch?.setButtonEnabled(AuthSession.current().isFacebookExportAvailable() && !socialExportForbidden)
        facebookSwitch?.setVisible(!socialExportInvisible)

        /* Twitter */
        twitterSwitch = view?.findViewById(R.id.posting_settings_twitter)
        twitterSwitch?.setTitleResId(R.string.newpost_export_twitter)
        twitterSwitch?.setPadding(twitterSwitch?.paddingLeft ?: 0, twitterSwitch?.paddingTop ?: 0, p, twitterSwitch?.paddingBottom ?: 0)
        twitterSwitch?.setChecked(twChecked)
        twitterSwitch?.setOnCheckedChangesListener(this)
        twitterSwitch?.setButtonEnabled(AuthSession.current().isTwitterExportAvailable() && !socialExportForbidden)
        twitterSwitch?.setVisible(!socialExportInvisible)

        /* Ad */
        val adAvailable = arguments.getBoolean("adAvailable", false)
        adSwitch = view?.findViewById(R.id.posting_settings_ad)
        // Without adAvailable the ad switch is only hidden and never bound, so no listener is
        // attached to it.
        if (adAvailable) {
            adSwitch?.setTitleResId(R.string.posting_settings_this_ad)
            adSwitch?.setPadding(adSwitch?.paddingLeft ?: 0, adSwitch?.paddingTop ?: 0, p, adSwitch?.paddingBottom ?: 0)
            adSwitch?.setChecked(adChecked)
            adSwitch?.setOnCheckedChangesListener(this)
        } else {
            adSwitch?.setVisible(false)
        }

        /* Comments closing */
        val keyCommentsClosingAvailable = arguments.getBoolean("keyCommentsClosingAvailable", false)
        commentsClosingSwitch = view?.findViewById(R.id.posting_settings_comments_closing)
        if (keyCommentsClosingAvailable) {
            // When keyCommentsClosingEnabled is true, the switch button is disabled, so it shows
            // its initial state but cannot be changed.
            val enabledButton = arguments?.getBoolean("keyCommentsClosingEnabled") == true
            commentsClosingSwitch?.setTitleResId(R.string.posting_settings_comments_closing)
            commentsClosingSwitch?.setPadding(commentsClosingSwitch?.paddingLeft ?: 0, commentsClosingSwitch?.paddingTop
                    ?: 0, p, commentsClosingSwitch?.paddingBottom ?: 0)
            commentsClosingSwitch?.setChecked(commentsClosingChecked)
            commentsClosingSwitch?.setOnCheckedChangesListener(this)
            commentsClosingSwitch?.setButtonEnabled(!enabledButton)
        } else {
            commentsClosingSwitch?.setVisible(false)
        }

        resources
        // This is a 4 dp corner radius for the white shadowed background behind the switch group.
        val cornerRadiusPx = Screen.dpToPxFloat(4.0f)
        val background = ShadowDrawable(Color.WHITE, cornerRadiusPx, true)
        view?.findViewById<ViewGroup>(R.id.posting_settings_switch_layout)?.background = background
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Locks the activity to portrait. On API 23 and above the status bar also gets a fixed
        // colour with the light-status-bar flag, which requests dark icons.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.window.statusBarColor = -0x141415
            activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Drops the view references so the fragment does not hold the destroyed hierarchy. The delayed
     * unpress lambda then finds doneButton null and does nothing.
     */
    override fun onDestroyView() {
        this.facebookSwitch = null
        this.twitterSwitch = null
        this.adSwitch = null
        this.commentsClosingSwitch = null
        this.doneButton = null
        super.onDestroyView()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.posting_settings_close_button -> activity.finish()
            R.id.posting_settings_done_button -> {
                // The extras reuse the builder's keys, so the same names carry state in and out. A
                // null switch reference is reported as false, and a hidden switch is still read.
                val intent = Intent()
                intent.putExtra("fb", facebookSwitch?.isChecked() == true)
                intent.putExtra("tw", twitterSwitch?.isChecked() == true)
                intent.putExtra("ad", adSwitch?.isChecked() == true)
                intent.putExtra("commentsClosing", commentsClosingSwitch?.isChecked() == true)
                activity.setResult(Activity.RESULT_OK, intent)
                activity.finish()
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Recomputes across all four switches, so reverting a toggle deactivates the button again.
        // For example, if fb starts true, unchecking it makes changed true and the button blue and
        // clickable, and checking it again makes changed false and the button grey.
        val changed = (facebookSwitch?.isChecked() ?: false) != fbChecked || (twitterSwitch?.isChecked() ?: false) != twChecked || (adSwitch?.isChecked() ?: false) != adChecked || (commentsClosingSwitch?.isChecked() ?: false) != commentsClosingChecked
        if (changed) {
            doneButton?.setColorFilter(ContextCompat.getColor(activity, R.color.accent_blue))
            doneButton?.setClickable(true)
            // On the first detected change only, the button briefly shows a pressed state for 250
            // ms as a hint.
            if (!donePressed) {
                doneButton?.setPressed(true)
                doneButton?.postDelayed({
                    doneButton?.setPressed(false)
                }, 250)
                donePressed = true
            }
        } else {
            doneButton?.setColorFilter(ContextCompat.getColor(activity, R.color.newpost_done_inactive))
            doneButton?.setClickable(false)
        }
    }

    companion object
}
