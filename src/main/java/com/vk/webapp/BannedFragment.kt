/*
 * Shows a blocked-account screen built from a BanInfo and a VKAuthState that launch puts into the
 * fragment arguments. onCreateView chooses between a logout-only flow and an account-restore flow,
 * depending on whether the ban carries a non-empty secret. Activity results go first to a lazily
 * built VKAuthHelper. On phones, orientation changes move bannedContainer between mainContainer
 * and scrollContainer, so the layout helpers depend on the container fields that onCreateView sets
 * and onDestroyView clears.
 */
package com.vk.webapp

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.Screen
import com.vk.dto.account.BanInfo
import com.vk.extensions.findViewByIdWithClick
import com.vk.navigation.BottomNavigator
import com.vk.navigation.NavigatorProvider
import com.vk.navigation.Navigator
import me.brasavel.appkit.utils.Dimens
import sova.x.MainActivity
import sova.x.R
import sova.x.auth.AuthSession
import sova.x.auth.VKAuth
import sova.x.auth.VKAuthHelper
import sova.x.auth.VKAuthState

class BannedFragment : BaseFragment() {

    private var mainContainer: FrameLayout? = null
    private var scrollContainer: ScrollView? = null
    /**
     * On phones this is a child of mainContainer in portrait and of scrollContainer in landscape.
     */
    private var bannedContainer: LinearLayout? = null
    private var infoContainer: LinearLayout? = null
    private var bigButton: TextView? = null

    /**
     * Built on first use, so the fragment must be attached to an activity by then; it is first
     * touched from a click or from onActivityResult. The empty callbacks mean the fragment itself
     * does not react to auth start, result or finish.
     */
    private val authHelper by lazy {
        object : VKAuthHelper(activity as FragmentActivity, null) {
            override fun onAuthStarted() {}

            override fun onAuthResult(code: Int, result: VKAuth.AuthResult?, state: VKAuthState?) {}

            override fun onAuthFinished() {}
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater?.inflate(R.layout.banned_fragment, container, false)
        mainContainer = v?.findViewByIdWithClick(R.id.main_container)
        bannedContainer = v?.findViewByIdWithClick(R.id.banned_container)
        infoContainer = v?.findViewByIdWithClick(R.id.info_container)
        scrollContainer = v?.findViewByIdWithClick(R.id.scroll_container)
        bigButton = v?.findViewByIdWithClick(R.id.button_banned_big)

        // Covers a screen that is created already in landscape; later rotations go through
        // onConfigurationChanged.
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyLandscapeLayout()
        }

        // Navigation is hidden only when the navigator is a BottomNavigator; other navigators are
        // left alone.
        if (activity is NavigatorProvider) {
            ((activity as NavigatorProvider).getNavigator() as? BottomNavigator)?.hideNavigation()
        }

        // launch always stores BAN_INFO, and the value is used below without a null check.
        val banInfo = arguments.getParcelable<BanInfo>(BAN_INFO)
        // With no secret there is no restore path, so the big button becomes the only logout
        // control. With a secret, the big button restores the account and the separate logout
        // button stays visible.
        if (TextUtils.isEmpty(banInfo.secret)) {
            v?.findViewByIdWithClick<TextView>(R.id.button_logout)?.visibility = View.GONE
            v?.findViewByIdWithClick<TextView>(R.id.button_banned_big) {
                logout()
            }?.text = getString(R.string.log_out)
        } else {
            val restoreUrl = banInfo.secret
            val banInfo = arguments.getParcelable<BanInfo>(BAN_INFO)
            v?.findViewByIdWithClick<TextView>(R.id.button_banned_big) {
                // If no auth state was stored, the click does nothing.
                val state = arguments.getParcelable<VKAuthState>(AUTH_HELPER_KEY) ?: return@findViewByIdWithClick
                this@BannedFragment.authHelper.restoreAccount(restoreUrl, state, banInfo)
            }

            v?.findViewByIdWithClick<TextView>(R.id.button_support)?.visibility = View.GONE

            v?.findViewByIdWithClick<TextView>(R.id.button_logout) {
                logout()
            }
        }

        // The support button ends up hidden on both paths.
        v?.findViewByIdWithClick<TextView>(R.id.button_support)?.visibility = View.GONE

        val header = v?.findViewByIdWithClick<TextView>(R.id.header)
        // The header reads "memberName, message" only when both are present; otherwise it uses the
        // generic text with the current session's name.
        if (!TextUtils.isEmpty(banInfo.memberName) && !TextUtils.isEmpty(banInfo.message)) {
            header?.text = "${banInfo.memberName}, ${banInfo.message}"
        } else {
            header?.text = getString(R.string.banned_you_were_banned, AuthSession.current().getName())
        }

        return v
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The helper gets the first claim on each result, and only results it does not handle
        // reach the base class.
        if (!authHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Drops the container references once their views are destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        bannedContainer = null
        infoContainer = null
        mainContainer = null
        scrollContainer = null
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            applyLandscapeLayout()
        } else if (newConfig?.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // On phones, portrait puts bannedContainer back directly into mainContainer and fills
            // it, and infoContainer takes the leftover height (height 0, weight 1). Tablets keep
            // their hierarchy, and only the button is resized.
            if (!Screen.isTablet(activity)) {
                // The view must leave its old parent before addView, because a view that still has
                // a parent cannot be added to another one.
                scrollContainer?.removeView(bannedContainer)
                mainContainer?.addView(bannedContainer)
                bannedContainer?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                infoContainer?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1F)
            }
            // Full width and 44dp tall, with 16dp side margins and an 8dp bottom margin.
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(44F))
            layoutParams.setMargins(Dimens.dp(16F), 0, Dimens.dp(16F), Dimens.dp(8F))
            bigButton?.layoutParams = layoutParams
        }
    }

    // Раскладка для альбомной ориентации
    private fun applyLandscapeLayout() {
        // This is the reverse of the portrait branch: on phones the container goes inside the
        // ScrollView with wrap_content height so it can scroll, and infoContainer is fixed at
        // 260dp.
        if (!Screen.isTablet(activity)) {
            mainContainer?.removeView(bannedContainer)
            scrollContainer?.addView(bannedContainer)
            bannedContainer?.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            infoContainer?.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Dimens.dp(260F))
        }

        // A fixed size of 400dp by 44dp with no margins, which replaces the portrait margins.
        val layoutParams = LinearLayout.LayoutParams(Dimens.dp(400F), Dimens.dp(44F))
        bigButton?.layoutParams = layoutParams
    }

    private fun logout() {
        if (activity is NavigatorProvider) {
            // Runs only when the host is a NavigatorProvider. Otherwise the click does
            // nothing. The session is logged out before the delegate and the activity are told.
            VKAuth.logout("banned")
            (activity as NavigatorProvider).getNavigator().onLogout()
            activity.finish()
        }
    }

    companion object {
        private const val BAN_INFO = "ban_info"
        private const val AUTH_HELPER_KEY = "auth_helper"

        /**
         * The two parcelables are stored under the keys that onCreateView and the restore click
         * read back.
         */
        fun launch(context: Context, info: BanInfo, authHelper: VKAuthState) {
            val bundle = Bundle().apply {
                putParcelable(BAN_INFO, info)
                putParcelable(AUTH_HELPER_KEY, authHelper)
            }
            val intent = Navigator(BannedFragment::class.java, bundle)
                    .setStandalone(true)
                    .buildIntent(context)
            // With CLEAR_TOP and SINGLE_TOP, an existing instance of the target activity in the
            // task is reused, and the activities above it are cleared.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
            // Only a MainActivity caller is logged out and finished here; other contexts keep
            // their session.
            if (context is MainActivity) {
                VKAuth.logout("banned")
                context.finish()
            }
        }
    }
}
