/*
 * Shared entry point for runtime permission checks and requests, along with preset permission
 * arrays. requestPermissions and requestPermissionsWithFragment find an activity and answer at
 * once if every permission is already held. Otherwise they reuse or add a tagged
 * PermissionFragment and let it make the request, so the result reaches that fragment's stored
 * callbacks. Requests made from an activity go straight to EasyPermissions. Both settings-dialog
 * builders give the AppSettingsDialog the same title and buttons through applyDialogTexts.
 */
package com.vk.permission

import android.Manifest
import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.vk.core.util.ContextUtils
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest
import sova.x.R
import java.util.LinkedList

object PermissionHelper {

    val requestCode = 13
    val settingsRequestCode = 14
    val defaultRequestCode = 16

    val mediaAndLocationPermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)

    val cameraPermissions = arrayOf(Manifest.permission.CAMERA)
    val phoneStatePermissions = arrayOf(Manifest.permission.READ_PHONE_STATE)
    val cameraAudioStoragePermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
    val audioStoragePermissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val externalStoragePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val cameraStoragePermissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val contactsPermissions = arrayOf(Manifest.permission.READ_CONTACTS)
    val audioCameraPermissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)

    /**
     * @return true if there is at least one missing permission
     */
    fun hasAnyMissingPermission(activity: Activity, permissions: Array<String>): Boolean {
        // Checks permissions one at a time and stops at the first missing one; an empty array
        // returns false.
        for (permission in permissions) {
            if (!EasyPermissions.hasPermissions(activity, permission)) {
                return true
            }
        }
        return false
    }

    /**
     * Narrows the given list to the permissions that are still not held, then asks EasyPermissions
     * whether any of those is permanently denied, so permissions granted since the denial are
     * ignored.
     */
    fun somePermissionsPermanentlyDenied(activity: Activity, deniedPermissions: List<String>): Boolean {
        val missingPermissions = LinkedList<String>()
        for (permission in deniedPermissions) {
            if (!EasyPermissions.hasPermissions(activity, permission)) {
                missingPermissions.add(permission)
            }
        }

        return EasyPermissions.somePermissionPermanentlyDenied(activity, missingPermissions)
    }

    fun hasAllPermissions(context: Context, permissions: Array<String>): Boolean {
        // Spreads the array into the EasyPermissions vararg; the result is true only if all are
        // granted.
        return EasyPermissions.hasPermissions(context, *permissions)
    }

    fun requestPermissions(context: Context?, permissions: Array<String>, rationaleResId: Int, rationaleSettingsResId: Int, grantCallback: (() -> Unit)?, denyCallback: ((List<String>) -> Unit)?): Boolean {
        // A null context, or one with no activity behind it, gives null; the call then returns
        // false and neither callback runs.
        val activity = if (context == null) null else ContextUtils.findActivityOrNull(context)
        return requestPermissionsWithFragment(activity, permissions, rationaleResId, rationaleSettingsResId, grantCallback, denyCallback)
    }

    fun requestAudioPermissions(context: Context, permissions: Array<String>, rationaleResId: Int, rationaleSettingsResId: Int): Boolean {
        return requestPermissions(context, permissions, R.string.permissions_audio_message_record, R.string.permissions_audio_message_record_settings, null, null)
    }

    fun requestLocationPermissions(activity: Activity, permissions: Array<String>, rationaleResId: Int, rationaleSettingsResId: Int): Boolean {
        return requestPermissionsWithFragment(activity, permissions, R.string.permissions_location, R.string.permissions_location)
    }

    /**
     * Returns true only when all permissions are already granted, after calling grantCallback.
     * Returns false when there is no activity or when a request was started. The defaults let
     * callers pass only a rationale.
     */
    fun requestPermissionsWithFragment(activity: Activity?, permissions: Array<String>, rationaleResId: Int, rationaleSettingsResId: Int = 0, grantCallback: (() -> Unit)? = null, denyCallback: ((List<String>) -> Unit)? = null): Boolean {
        val hasAll =
                activity?.let { activity ->
                    if (hasAllPermissions(activity, permissions)) {
                        grantCallback?.invoke()
                        true
                    } else {
                        val request: (PermissionFragment) -> Unit = {
                            it.checkAndRequestPermissions(permissions, rationaleResId, rationaleSettingsResId, grantCallback, denyCallback)
                        }
                        val fm = activity.fragmentManager
                        // There is one fragment per activity, found by its tag, so its
                        // pendingRequests collects every request made here. The same retained
                        // fragment is found again after the activity is recreated.
                        val fragment = fm.findFragmentByTag("PermissionFragmentTag") as PermissionFragment?
                        if (fragment != null) {
                            request(fragment)
                        } else {
                            val newFragment = PermissionFragment()
                            fm.beginTransaction()
                                    .add(newFragment, "PermissionFragmentTag")
                                    .commitAllowingStateLoss()
                            // Posted to the main looper so it runs on a later pass.
                            // executePendingTransactions then attaches the fragment, which gives
                            // it an activity before checkAndRequestPermissions runs; without one
                            // that method returns false and requests nothing. Any exception here
                            // ends the request with no callback.
                            Handler(Looper.getMainLooper()).post {
                                try {
                                    fm.executePendingTransactions()
                                    request(newFragment)
                                } catch (e: Exception) {
                                }
                            }
                        }
                        // False here means a request may be under way, and the answer arrives
                        // through the callbacks.
                        false
                    }
                } ?: false
        return hasAll
    }

    fun createSettingsDialog(activity: Activity): AppSettingsDialog.Builder {
        // Same texts as the fragment overload, built directly on the activity.
        return applyDialogTexts(AppSettingsDialog.Builder(activity))
    }

    fun createSettingsDialog(fragment: Fragment): AppSettingsDialog.Builder {
        // Builds on the fragment's host activity, which PermissionFragment relies on when it shows
        // the settings dialog.
        return applyDialogTexts(AppSettingsDialog.Builder(fragment.activity))
    }

    fun requestPermissionsFromActivity(activity: Activity, requestCode: Int, permissions: Array<String>, rationaleResId: Int) {
        // Builds a PermissionRequest with the given rationale and fixed OK and Cancel buttons;
        // EasyPermissions decides whether the rationale is shown before the system prompt.
        EasyPermissions.requestPermissions(PermissionRequest.Builder(activity, requestCode, *permissions).setRationale(rationaleResId)
                .setPositiveButtonText(sova.x.R.string.permissions_ok).setNegativeButtonText(sova.x.R.string.permissions_cancel).build())
    }

    fun requestPermissionsFromFragment(fragment: Fragment, requestCode: Int, permissions: Array<String>, rationaleResId: Int) {
        // easypermissions takes no framework Fragment: the fragment asks itself, and its
        // onRequestPermissionsResult hands the result to EasyPermissions.
        fragment.requestPermissions(permissions, requestCode)
    }

    private fun applyDialogTexts(builder: AppSettingsDialog.Builder): AppSettingsDialog.Builder {
        // Changes the builder in place and returns it, so callers can chain setRationale and
        // build.
        builder.setTitle(sova.x.R.string.permissions_title)
        builder.setPositiveButton(sova.x.R.string.permissions_ok)
        builder.setNegativeButton(sova.x.R.string.permissions_cancel)
        return builder
    }

}
