/*
 * A headless fragment that requests runtime permissions itself and sends each result to the
 * callbacks stored for that request. checkAndRequestPermissions saves a PendingRequest, keyed by
 * the set of requested permissions, before it asks the system. onRequestPermissionsResult passes
 * the answer to EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied. Each of
 * those walks pendingRequests, fires the matching callbacks and removes those entries, so a stored
 * request is answered at most once. One result can fire grant callbacks for some entries and deny
 * callbacks for others.
 */
package com.vk.permission

import android.app.Fragment
import android.os.Bundle
import com.vk.core.extensions.containsAny
import pub.devrel.easypermissions.EasyPermissions
import sova.app.utils.L
import java.util.HashMap
import java.util.HashSet

class PermissionFragment : Fragment(), EasyPermissions.PermissionCallbacks {

    /**
     * Holds the callbacks and the settings-dialog rationale until the system answers.
     */
    private class PendingRequest(
            val grantCallback: (() -> Unit)?,
            val denyCallback: ((List<String>) -> Unit)?,
            val rationaleSettingsResId: Int)

    companion object {
        private const val REQUEST_CODE = 13
    }

    /**
     * Keyed by permission set, so a second request for the same permissions in any order replaces
     * the earlier callbacks. For example, asking for {CAMERA, RECORD_AUDIO} and then
     * {RECORD_AUDIO, CAMERA} leaves one entry, which holds the second call's callbacks.
     */
    private val pendingRequests = HashMap<HashSet<String>, PendingRequest>()

    /**
     * Returns true only when every permission is already held, after calling grantCallback
     * synchronously. Returns false when a request was started, or when the fragment has no
     * activity; in that case neither callback runs.
     */
    fun checkAndRequestPermissions(permissions: Array<String>, rationaleResId: Int, rationaleSettingsResId: Int,
                                   grantCallback: (() -> Unit)?, denyCallback: ((List<String>) -> Unit)?): Boolean {
        return activity?.let { activity ->
            val hasAllPermissions = PermissionHelper.hasAllPermissions(activity, permissions)
            if (!hasAllPermissions) {
                logMessage("Some permissions are not granted yet, make a request")
                // Must be stored before the request starts so the result methods below can find
                // it.
                pendingRequests[permissions.toHashSet()] = PendingRequest(grantCallback, denyCallback, rationaleSettingsResId)
                PermissionHelper.requestPermissionsFromFragment(this, REQUEST_CODE, permissions, rationaleResId)
                false
            } else {
                logMessage("Already have all required permission, invoking callback")
                grantCallback?.invoke()
                true
            }
        } ?: false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The retained instance keeps pendingRequests across activity recreation, such as
        // rotation, while the system dialog is open.
        retainInstance = true
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions splits the results into granted and denied lists and calls the two
        // methods below on this fragment.
        EasyPermissions.onRequestPermissionsResult(REQUEST_CODE, permissions, grantResults, this)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        logMessage("Permission granted")
        val permissionsHashSet = perms.toTypedArray().toHashSet()
        val iterator = pendingRequests.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val permissions = entry.key
            // An entry fires only when all of its permissions were granted. An entry that was only
            // partly granted stays in the map for onPermissionsDenied to match.
            if (permissionsHashSet.containsAll(permissions)) {
                logMessage("Found matching grant callback, invoking")
                entry.value.grantCallback?.invoke()
                // Removing through the iterator avoids a ConcurrentModificationException while the
                // map is being walked.
                iterator.remove()
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        logMessage("Permission denied")
        val permissionsHashSet = perms.toTypedArray().toHashSet()
        var settingsDialogShown = false
        val iterator = pendingRequests.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val permissions = entry.key
            // One denied permission from the entry is enough. The callback receives the whole
            // denied list, which may include permissions this entry never asked for.
            if (permissionsHashSet.containsAny(permissions)) {
                logMessage("Found matching denyCallback callback, invoking")
                entry.value.denyCallback?.invoke(perms)
                iterator.remove()
                // Shows at most one settings dialog per result, using the rationale of the first
                // matching entry even when several entries match.
                if (!settingsDialogShown) {
                    activity?.let { activity ->
                        if (PermissionHelper.somePermissionsPermanentlyDenied(activity, perms)) {
                            logMessage("Some permissions are permanently denied, show settings rationale")
                            PermissionHelper.createSettingsDialog(this)
                                    .setRationale(entry.value.rationaleSettingsResId)
                                    .build()
                                    .show()
                            settingsDialogShown = true
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the array into a HashSet, so order and duplicates don't affect the map keys; for
     * example, [CAMERA, CAMERA] becomes {CAMERA}.
     */
    private fun Array<String>.toHashSet(): HashSet<String> {
        val hashSet = HashSet<String>()
        hashSet.addAll(this)
        return hashSet
    }

    private fun logMessage(msg: String) {
        L.debug("PermissionFragment", msg)
    }

}
