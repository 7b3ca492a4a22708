package sova.x.auth

import android.app.Activity
import android.app.Fragment
import android.content.Intent
import android.support.v4.app.FragmentActivity
import com.vk.dto.account.BanInfo
import com.vk.webapp.RestoreFragment
import sova.x.ViewUtils

/**
 * Signing in again from a screen of [activity]: restoreAccount opens a banned account's restore page (from
 * [fragment], else from the activity, which then gets the result); once the page closes with success,
 * onActivityResult signs in with the stopped sign-in's login and password and reports onAuthStarted, onAuthResult
 * (code 0 and the result, or -1) and onAuthFinished.
 */
abstract class VKAuthHelper(protected val activity: FragmentActivity, private val fragment: Fragment?) {
    private var pendingState: VKAuthState? = null

    abstract fun onAuthStarted()

    abstract fun onAuthResult(code: Int, result: VKAuth.AuthResult?, state: VKAuthState?)

    abstract fun onAuthFinished()

    /** [banInfo]: the ban being lifted; the restore page needs only its address. */
    fun restoreAccount(restoreUrl: String?, state: VKAuthState, banInfo: BanInfo?) {
        pendingState = state
        val page = RestoreFragment.RestoreFragmentBuilder(restoreUrl)
        if (fragment != null) page.startFragmentForResult(fragment, REQUEST_RESTORE) else page.startForResult(activity, REQUEST_RESTORE)
    }

    /** True when the result was the restore page's. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != REQUEST_RESTORE) return false
        val state = pendingState ?: return true
        pendingState = null
        if (resultCode == Activity.RESULT_OK) {
            onAuthStarted()
            Thread {
                val result = try {
                    VKAuth.authorize(state.login, state.password)
                } catch (e: Exception) {
                    null
                }
                ViewUtils.runOnUiThread {
                    onAuthResult(if (result != null) 0 else -1, result, state)
                    onAuthFinished()
                }
            }.start()
        }
        return true
    }

    companion object {
        private const val REQUEST_RESTORE = 30
    }
}
