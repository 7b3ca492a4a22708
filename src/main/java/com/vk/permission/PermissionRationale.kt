/*
 * Shows a rationale view inside a container when permissions are denied and starts new requests
 * from it. onRequestPermissionsResult forwards results with this object's request code to
 * EasyPermissions, with the activity or the fragment as receiver. onPermissionsGranted and
 * onPermissionsDenied act only on that same code. On denial the container gets a LiveView whose
 * button either requests again or opens the app settings dialog. onSettingsResult marks a retry as
 * pending once the user returns from settings, and the activity is preferred over the fragment
 * throughout.
 */
package com.vk.permission

import android.app.Activity
import android.app.Fragment
import android.support.annotation.ColorRes
import android.view.View
import android.widget.FrameLayout
import pub.devrel.easypermissions.EasyPermissions

class PermissionRationale(
    private val activity: Activity?,
    private val fragment: Fragment?,
    private val rationaleContainer: FrameLayout,
    private val messageTextResId: Int,
    private val rationaleSettingsResId: Int,
    private val requestCode: Int,
    private val permissions: Array<String>,
    private val retryPermissions: Array<String>,
    private val grantCallback: (() -> Unit)?,
    private val clearAfterSettingsResult: Boolean,
    @ColorRes private val textColorRes: Int,
    @ColorRes private val subtextColorRes: Int,
    @ColorRes private val buttonColorRes: Int,
    private val buttonBackgroundRes: Int)
    : EasyPermissions.PermissionCallbacks {

    companion object Factory {
        /**
         * Fills in fixed text colours and the primary button background, so callers pass only the
         * permission-related arguments.
         */
        fun create(activity: Activity?, fragment: Fragment?, rationaleContainer: FrameLayout,
                   messageTextResId: Int, rationaleSettingsResId: Int, requestCode: Int,
                   permissions: Array<String>, retryPermissions: Array<String>,
                   grantCallback: (() -> Unit)?, clearAfterSettingsResult: Boolean): PermissionRationale {
            return PermissionRationale(activity, fragment, rationaleContainer, messageTextResId, rationaleSettingsResId,
                    requestCode, permissions, retryPermissions, grantCallback, clearAfterSettingsResult, R.color.white,
                    R.color.subhead_gray, R.color.white, R.drawable.vkui_bg_button_primary)
        }
    }

    // Swallows clicks on the rationale container
    private object NoOpClickListener : View.OnClickListener {
        override fun onClick(v: View?) {}
    }

    fun onGrantAccessClicked() {
        // Falls back to the fragment's activity; with neither, nothing happens.
        val activity = activity ?: fragment?.activity

        activity?.let {
            val hasAllPermissions = PermissionHelper.hasAllPermissions(activity, permissions)
            if (!hasAllPermissions) {
                // With force false, a request goes out only if the container is empty or a retry
                // is pending, so a click while the rationale is showing does nothing.
                requestPermissionsAgain(false)
            } else {
                grantCallback?.invoke()
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results for other request codes are ignored.
        if (this.requestCode == requestCode) {
            if (activity != null) {
                EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, activity)
            } else {
                EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, fragment)
            }
        }
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        if (this.requestCode == requestCode) {
            hideRationale()
            grantCallback?.invoke()
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (this.requestCode == requestCode) {
            (activity ?: fragment?.activity)?.let { activity ->
                val hasMissingPermissions = PermissionHelper.hasAnyMissingPermission(activity, this.permissions)
                if (!hasMissingPermissions) {
                    grantCallback?.invoke()
                } else {
                    (this.activity ?: this.fragment?.activity)?.let { activity ->
                        hideRationale()
                        val liveView = LiveView(activity)
                        liveView.setMessageTextResId(messageTextResId)
                        liveView.setColorRes(textColorRes, subtextColorRes, buttonColorRes, buttonBackgroundRes)
                        liveView.setGrantAccessAction {
                            // The system won't prompt again for a permanently denied permission,
                            // so the button opens the app settings dialog; otherwise it forces a
                            // new request.
                            val permanentlyDenied = PermissionHelper.somePermissionsPermanentlyDenied(activity, this.permissions.toList())
                            if (permanentlyDenied) {
                                val this_activity = this.activity
                                val this_fragment = this.fragment
                                // The dialog is built from the activity when there is one, and
                                // from the fragment otherwise.
                                if (this_activity != null) {
                                    PermissionHelper.createSettingsDialog(this_activity).setRationale(rationaleSettingsResId).build().show()
                                } else if (this_fragment != null) {
                                    PermissionHelper.createSettingsDialog(this_fragment).setRationale(rationaleSettingsResId).build().show()
                                }
                            } else {
                                requestPermissionsAgain(true)
                            }
                        }
                        // The container is shown before the view is added, and the listener stops
                        // clicks from passing through to what lies underneath.
                        this.rationaleContainer.visibility = View.VISIBLE
                        rationaleContainer.setOnClickListener(PermissionRationale.NoOpClickListener)
                        rationaleContainer.addView(liveView)
                    }
                }
            }
        }
    }

    /**
     * Set by onSettingsResult and cleared by the next requestPermissionsAgain, whether or not that
     * call sends a request.
     */
    private var retryPending = false

    private fun requestPermissionsAgain(force: Boolean) {
        // For example, with the rationale showing (childCount 1), force false and retryPending
        // false, no request is made; if any one of the three holds, retryPermissions is requested
        // through the activity, or the fragment when there is no activity.
        if (rationaleContainer.childCount == 0 || force || retryPending) {
            activity?.let {
                PermissionHelper.requestPermissionsFromActivity(it, requestCode, retryPermissions, messageTextResId)
            } ?: fragment?.let {
                PermissionHelper.requestPermissionsFromFragment(it, requestCode, retryPermissions, messageTextResId)
            }
        }
        // Cleared even when no request went out.
        retryPending = false
    }

    fun onSettingsResult(resultCode: Int) {
        // Only result code 16061 is handled; any other code leaves the state unchanged.
        if (resultCode == 16061) {
            retryPending = true
            // retryPending is already true here, so onGrantAccessClicked requests again if
            // something is still missing, or calls grantCallback if everything is held.
            if (clearAfterSettingsResult) {
                onGrantAccessClicked()
            }
            // Runs after any new request, so the container is emptied either way.
            hideRationale()
        }
    }

    private fun hideRationale() {
        rationaleContainer.visibility = View.GONE
        rationaleContainer.removeAllViews()
    }

}
