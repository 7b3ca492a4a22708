/*
 * Full-screen call activity that hosts a VoipCallView over the lock screen. It listens on the
 * event bus for send errors and state changes. A known error code opens a VoipInfoDialog, and the
 * dialog is dismissed once the view model is no longer idle. The activity posts ResumeEvent,
 * VisibilityEvent and CallEndedEvent so other listeners can follow its lifecycle. The
 * currentDialog field ties these paths together, and leaving the screen goes through an overlay
 * permission check.
 */
package com.vk.voip

import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import com.vk.api.messages.VoipEventRequest
import com.vk.core.util.ToastUtils
import com.vk.permission.PermissionHelper
import com.vk.rxbinding.EventBus
import io.reactivex.android.schedulers.AndroidSchedulers
import sova.x.AlertDialogs
import sova.x.R
import sova.x.UserProfile
import sova.x.VKActivity
import sova.api.ApiRequest2.ApiError
import sova.x.data.Friends
import sova.app.utils.L

class VoipCallActivity : VKActivity() {
    lateinit var voipCallView: VoipCallView
    /**
     * Holds at most one error dialog. It is set by respondToSendVoipMessageError and cleared by
     * endCall and respondToCallStateChanged; while it is set, onStop ends the call.
     */
    private var currentDialog: VoipInfoDialog? = null
    /**
     * Set in onResume and cleared in onPause; error dialogs open only while this is true.
     */
    private var resumed: Boolean = false
    /**
     * Request code for the overlay settings screen, checked again in onActivityResult.
     */
    val overlayPermissionRequestCode = 5469

    class ResumeEvent(private val resumed: Boolean) {
        fun isResumed(): Boolean {
            return resumed
        }
    }

    class VisibilityEvent(private val visible: Boolean) {
        fun isVisible(): Boolean {
            return visible
        }
    }

    /**
     * Posted once overlay permission is granted in onActivityResult, just before the activity
     * finishes.
     */
    class CallEndedEvent

    override fun onCreate(savedInstanceState: Bundle?) {
        L.verbose("VoipCallActivity", "onCreate")

        super.onCreate(savedInstanceState)
        val decorView = window.decorView
        // Lay the content out behind the status bar
        val uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        decorView.systemUiVisibility = uiOptions

        // The view's callbacks route close, picture-in-picture and shield taps back here; the
        // picture-in-picture tap goes through the same overlay check as the back button.
        voipCallView = VoipCallView(this, false)
        voipCallView.closeCallback = {
            finish()
        }
        voipCallView.pipCallback = { exitCallFromPip(this@VoipCallActivity) }
        // The shield dialog is not stored in currentDialog, so it neither blocks error dialogs nor
        // makes onStop end the call.
        voipCallView.showShieldCallback = { s ->
            val dialog = VoipInfoDialog.create(R.drawable.ic_shield_56, resources.getString(R.string.voip_your_call_is_protected_title), resources.getString(R.string.voip_your_call_is_protected_subtitle), 0, this, s)
            dialog.show(supportFragmentManager, "")

        }

        setContentView(voipCallView)

        // Show the call over the lock screen and keep the screen on
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Requests audio and camera permissions when they are missing; the view model resumes
        // after the user answers.
        ensurePermissions()

        // Only the two event types that EventFilter passes reach this subscriber, and they are
        // handled on the main thread because the handlers create and dismiss dialogs.
        addDisposable(EventBus.instance.observe()
                .filter(com.vk.voip.EventFilter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { o ->
                    if (o is VoipAppBindingFactory.CallbackProfilePair) {
                        respondToSendVoipMessageError(this@VoipCallActivity, o.callback, o.profile)
                    } else if (o is VoipViewModel.StateChangeEvent) {
                        respondToCallStateChanged(this@VoipCallActivity, o.state)
                    }
                })

        // An idle view model means there is no call to show, so the activity closes right after
        // setup.
        if (VoipViewModel.isIdle()) {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        L.verbose("VoipCallActivity", "onDestroy")
    }

    override fun onNewIntent(intent: Intent) {
        L.verbose("VoipCallActivity", "onNewIntent")

        super.onNewIntent(intent)

        ensurePermissions()
    }

    override fun onBackPressed() {
        onExitRequested()
    }

    // Leaving the screen needs the overlay permission; without it the user is sent to the settings
    private fun onExitRequested() {
        if (!VoipViewModel.canDrawOverlays()) {
            AlertDialogs.AlertDialogBuilder(this)
                    .setMessage(getString(R.string.voip_permission_required_content))
                    .setPositiveButton(R.string.voip_go_to_settings) { _, _ ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The package: URI opens this app's overlay settings page; below API
                            // 23 the button does nothing else.
                            val intent = Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
                            startActivityForResult(intent, overlayPermissionRequestCode)
                        }
                    }
                    .setNegativeButton(R.string.cancel, com.vk.voip.NoOpDialogClickListener())
                    .show()
        } else {
            finish()
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Continues only if the user granted the permission in settings; otherwise the call screen
        // stays.
        if (requestCode == overlayPermissionRequestCode) {
            if (VoipViewModel.canDrawOverlays()) {
                // Example: if the view model is enabled, setEnabled(false) runs and wasPip becomes
                // true, then 300 ms later updateEnabled(true, true) runs. If it was already off,
                // nothing is restored.
                var wasPip = false
                if (VoipViewModel.isEnabled()) {
                    VoipViewModel.setEnabled(false)
                    wasPip = true
                }

                EventBus.instance.post(CallEndedEvent())
                // Finish is posted to the view's queue, so it runs after the current callback
                // returns.
                voipCallView.post { this@VoipCallActivity.finish() }
                // Switch back on once the activity has gone
                voipCallView.postDelayed({
                    if (wasPip) {
                        VoipViewModel.updateEnabled(true, true)
                    }
                }, 300)
            }
        }
    }

    override fun onResume() {
        L.verbose("VoipCallActivity", "onResume")

        super.onResume()
        // The flag and the ResumeEvent change together, so bus listeners and the error handler see
        // the same state.
        resumed = true
        EventBus.instance.post(ResumeEvent(true))
    }

    override fun onPause() {
        L.verbose("VoipCallActivity", "onPause")

        super.onPause()
        resumed = false
        EventBus.instance.post(ResumeEvent(false))
    }

    override fun onStart() {
        L.verbose("VoipCallActivity", "onStart")

        super.onStart()

        EventBus.instance.post(VisibilityEvent(true))

        // If the call is already idle when the screen becomes visible, endCall hangs up with code
        // 0 and finishes.
        if (VoipViewModel.isIdle()) {
            endCall()
        }
    }

    override fun onStop() {
        L.verbose("VoipCallActivity", "onStop")

        super.onStop()

        EventBus.instance.post(VisibilityEvent(false))

        // Leaving the screen while an error dialog is up ends the call instead of keeping it in
        // the background.
        if (currentDialog != null) {
            endCall()
        }
    }

    private fun ensurePermissions() {
        if (VoipViewModel.hasCallPermissions()) {
            return
        }

        L.verbose("VoipCallActivity", "ensurePermissions")
        // The granted and the denied callbacks both resume the view model, so the call goes on
        // whichever way the user answers.
        PermissionHelper.requestPermissionsWithFragment(this, PermissionHelper.audioCameraPermissions, R.string.permissions_voip, R.string.permissions_voip_settings, {
            L.verbose("VoipCallActivity", "ensurePermissions callback true")
            VoipViewModel.resumeAfterPermissions()
        }, { permissions ->
            L.verbose("VoipCallActivity", "ensurePermissions callback false")
            VoipViewModel.resumeAfterPermissions()
        })

    }

    /**
     * Hangs up with code 0 and finishes, then forgets the dialog so a later onStop does not end
     * the call again.
     */
    private fun endCall() {
        VoipViewModel.declineOrHang(0)

        finish()
        currentDialog = null
    }

    companion object {

        @JvmStatic
        fun exitCallFromPip(activity: VoipCallActivity) {
            activity.onExitRequested()
        }

        @JvmStatic
        fun endCallFromDialog(activity: VoipCallActivity) {
            activity.endCall()
        }

        // Shows a dialog for the known call errors, otherwise hangs up with a toast
        @JvmStatic
        fun respondToSendVoipMessageError(activity: VoipCallActivity, error: ApiError, profile: UserProfile) {
            // Errors that arrive while paused, or while a dialog is already shown, are dropped,
            // including the hang-up fallback.
            if (activity.resumed && activity.currentDialog == null) {
                // Each known code gets its own icon and texts built from the profile's name.
                // Closing the dialog calls endCallFromDialog, which ends the call.
                if (error.errorCode == VoipEventRequest.firstEventCode) {
                    activity.currentDialog = VoipInfoDialog.create(R.drawable.ic_muted_phone_56, activity.resources.getString(R.string.voip_error_not_available_title, Friends.getUserName(profile, Friends.CASE_DAT_FIRST)), activity.resources.getString(R.string.voip_error_not_available_subtitle, Friends.getUserName(profile, Friends.CASE_DAT_FIRST)), profile.uid, activity)
                    activity.currentDialog!!.setOnCloseCallback { VoipCallActivity.endCallFromDialog(activity) }
                    activity.currentDialog!!.show(activity.supportFragmentManager, "")
                } else if (error.errorCode == VoipEventRequest.secondEventCode) {
                    // The subtitle uses the female string variant when profile.female is set and
                    // inserts the first name.
                    activity.currentDialog = VoipInfoDialog.create(R.drawable.ic_phone_56, activity.resources.getString(R.string.voip_error_update_required_title, Friends.getUserName(profile, Friends.CASE_DAT_FIRST)), activity.resources.getString(if (profile.female) R.string.voip_error_update_required_subtitle_f else R.string.voip_error_update_required_subtitle, profile.firstName), profile.uid, activity)
                    activity.currentDialog!!.setOnCloseCallback { VoipCallActivity.endCallFromDialog(activity) }
                    activity.currentDialog!!.show(activity.supportFragmentManager, "")
                } else if (error.errorCode == VoipEventRequest.thirdEventCode) {
                    activity.currentDialog = VoipInfoDialog.create(R.drawable.ic_muted_phone_56, activity.resources.getString(R.string.voip_error_privacy_title, Friends.getUserName(profile, Friends.CASE_DAT_FIRST)), activity.resources.getString(if (profile.female) R.string.voip_error_privacy_subtitle_f else R.string.voip_error_privacy_subtitle, profile.firstName), profile.uid, activity)
                    activity.currentDialog!!.setOnCloseCallback { VoipCallActivity.endCallFromDialog(activity) }
                    activity.currentDialog!!.show(activity.supportFragmentManager, "")
                } else {
                    // For an unknown code the call is hung up with code 0 and a generic error
                    // toast is shown, without setting currentDialog.
                    VoipViewModel.declineOrHang(0)
                    ToastUtils.showToast(R.string.error)
                }
            }
        }

        @JvmStatic
        fun respondToCallStateChanged(activity: VoipCallActivity, state: com.vk.voip.VoipViewModel.State) {
            // Once the view model is not idle, the error dialog closes. Its close callback is
            // emptied first, so dismissing it does not end the call.
            if (activity.currentDialog != null) {
                if (!VoipViewModel.isIdle()) {
                    activity.currentDialog!!.setOnCloseCallback { }
                    activity.currentDialog!!.dismissAllowingStateLoss()
                    activity.currentDialog = null
                }
            }
        }
    }
}
