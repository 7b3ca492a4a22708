/*
 * Hosts a payment web page in a web view and gives it a JavaScript bridge through which the page
 * asks for a contact, a QR scan or geodata, or finishes the activity with a result. Bridge calls
 * start Android flows (permission requests, the contact picker, a QR dialog), and their outcomes
 * return to the page as event JSON built by createEventJson and sent through the same bridge.
 * Picking a contact takes two steps: VKWebAppOpenContacts starts the picker with request code 21,
 * then onActivityResult reads the chosen contact through three content resolver queries.
 * commandsController exists only between onViewCreated and onDestroyView, so getCommands returns
 * null outside that span.
 */
package com.vk.webapp

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.webkit.JavascriptInterface
import com.vk.common.links.LinkRouter
import com.vk.core.util.Screen
import com.vk.media.camera.qrcode.QrUtils
import com.vk.navigation.FragmentLauncher
import com.vk.permission.PermissionHelper
import com.vk.webapp.commands.VkUiCommandsController
import com.vk.webapp.helpers.QRReaderDialog
import org.json.JSONObject
import sova.x.R

class VkPayFragment : VkUiFragment() {
    private var commandsController: VkUiCommandsController? = null
    /**
     * Created once per fragment; onViewCreated casts it to VkPayBridge, and the companion helpers
     * dispatch their events through it.
     */
    private val bridge: WebAppBridge = VkPayBridge()

    override val webAppBridge: WebAppBridge
        get() = bridge

    override fun isLargeText(): Boolean {
        return true
    }

    override fun onStart() {
        super.onStart()
        // Phones are held in portrait only while the fragment is visible; onStop undoes this, so
        // the two must stay paired.
        if (Screen.isPhone(context)) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT
        }
    }

    override fun onStop() {
        super.onStop()
        if (Screen.isPhone(context)) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // After this, getCommands returns null and VKWebAppGetGeodata does nothing through its
        // safe calls.
        commandsController = null
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 21 is the request code of the contact picker
        if (requestCode == 21 && resultCode == Activity.RESULT_OK && data != null) {
            // Contacts permission is asked for again before reading, because the queries need it;
            // readContact runs only once it is granted.
            PermissionHelper.requestPermissionsWithFragment(
                activity, PermissionHelper.contactsPermissions,
                R.string.permissions_contacts_vkpay,
                R.string.permissions_contacts_vkpay_settings,
                { readContact(this@VkPayFragment, data.data!!) }
            )
        } else if (requestCode == 21) {
            sendError("Cancelled")
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        commandsController = VkUiCommandsController(context, disposables, bridge as VkPayBridge)
        val toolbar = toolbar
        toolbar?.setTitle(getString(R.string.vk_pay))
    }

    /** The page has loaded (loaded), so it can take the update on coming back to the screen. */
    private val isUpdateInfoAllowed: Boolean
        get() = loaded

    override fun onResume() {
        super.onResume()
        if (isUpdateInfoAllowed) {
            // The payload is empty; the page acts on the event name alone.
            bridge.sendEvent("VKWebAppUpdateInfo", JSONObject())
        }
    }

    override fun handleUrl(url: String): Boolean {
        Uri.parse(url).run {
            val urlHost = host
            // Returning false keeps vkpay.io and its subdomains inside the web view:
            // "pay.vkpay.io" matches through the dotted suffix, while "othervkpay.io" does not. A
            // URL with no host goes to LinkRouter.
            if (urlHost != null && (urlHost.equals("vkpay.io", ignoreCase = true) || urlHost.endsWith(".vkpay.io", ignoreCase = true))) {
                return false
            }
            LinkRouter.openLink(context, url)
            return true
        }
    }

    private fun sendError(s: String) {
        // Failures and cancels reach the page as the same VKWebAppContactsClosed event, with the
        // reason in error_description.
        bridge.dispatchEvent(createEventJson("VKWebAppContactsClosed", JSONObject().put("error_description", s)))
    }

    companion object {
        /**
         * Runs three queries in order: the contact ID from the picked URI, then a mobile number
         * for that ID, then its structured-name row. Only the first row of each cursor is read.
         */
        private fun readContact(fragment: VkPayFragment, uri: Uri) {
            val cursorID = fragment.activity.contentResolver.query(uri, arrayOf(ContactsContract.Contacts._ID), null, null, null)
            var contactID: String? = null
            if (cursorID.moveToFirst()) {
                contactID = cursorID.getString(cursorID.getColumnIndex(ContactsContract.Contacts._ID))
            }
            cursorID.close()

            // TYPE_MOBILE is joined into the selection as a constant, so only mobile numbers
            // match; a contact with only a home number ends in "Empty data".
            val cursorPhone = fragment.activity.contentResolver.query(
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + " = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE,
                arrayOf<String?>(contactID),
                null
            )

            var contactNumber: String? = null
            if (cursorPhone.moveToFirst()) {
                contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
            }
            cursorPhone.close()

            // Rows are sorted by given name, and the first row supplies both first and last name.
            val cursor = fragment.activity.contentResolver.query(
                ContactsContract.Data.CONTENT_URI,
                null,
                ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?",
                arrayOf<String?>(ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, contactID),
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME
            )

            var contactFirstName: String? = null
            var contactLastName: String? = null

            if (cursor.moveToFirst()) {
                contactFirstName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME))
                contactLastName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME))
            }
            cursor.close()

            // The first name falls back to an empty string, while a null last name is left as is,
            // and JSONObject.put with a null value leaves that key out.
            if (contactFirstName == null) contactFirstName = ""
            // Success depends only on finding a phone number; the names are optional.
            if (contactNumber != null) {
                fragment.bridge.dispatchEvent(createEventJson("VKWebAppContactsDone", JSONObject().put("phone", contactNumber).put("first_name", contactFirstName).put("last_name", contactLastName)))
            } else {
                fragment.sendError("Empty data")
            }
        }

        fun getCommands(fragment: VkPayFragment): VkUiCommandsController? {
            return fragment.commandsController
        }

        /**
         * If camera permission is denied, the trailing lambda reports VKWebAppQRClosed, so the
         * page always hears back.
         */
        fun openQRReader(fragmentProxy: VkPayFragment) {
            PermissionHelper.requestPermissions(fragmentProxy.context, PermissionHelper.cameraPermissions,
                R.string.permissions_camera,
                R.string.permissions_camera,
                {
                    val dlg = QRReaderDialog()
                    dlg.setScanListener(object : QrUtils.ResultListener {
                        override fun onResult(code: String) {
                            fragmentProxy.webAppBridge.dispatchEvent(qrResult(fragmentProxy, code))
                            // the result is already sent, so closing the dialog must not report QR closed
                            dlg.setOnDismissListener(DialogInterface.OnDismissListener { })
                        }
                    })
                    // Dismissing without a scan, for example with back, reports the reader as
                    // closed.
                    dlg.setOnDismissListener {
                        fragmentProxy.webAppBridge.dispatchEvent(qrClosed(fragmentProxy))
                    }
                    dlg.show(fragmentProxy.fragmentManager, "qrcode_vkpay")
                }
            ) { fragmentProxy.webAppBridge.dispatchEvent(qrClosed(fragmentProxy)) }
        }

        /**
         * Wraps the scanned text as qr_string in a VKWebAppQRDone event.
         */
        fun qrResult(fragmentProxy: VkPayFragment, code: String): JSONObject {
            return createEventJson("VKWebAppQRDone", JSONObject().put("qr_string", code))
        }

        fun qrClosed(fragmentProxy: VkPayFragment): JSONObject {
            return createEventJson("VKWebAppQRClosed", JSONObject())
        }
    }

    inner class VkPayBridge : JsBridge() {
        /**
         * Hands the page's raw data string back to the calling activity under "vk_pay_result" with
         * RESULT_OK and closes it; if the fragment is detached, both safe calls do nothing.
         */
        @JavascriptInterface
        fun VKWebAppActionDone(data: String) {
            val intent = Intent()
            intent.putExtra("vk_pay_result", data)
            activity?.setResult(Activity.RESULT_OK, intent)
            activity?.finish()
        }

        /**
         * The data argument is not read; once permission is granted the picker starts with code
         * 21, which onActivityResult matches, and a denial sends "Cancelled".
         */
        @JavascriptInterface
        fun VKWebAppOpenContacts(data: String) {
            PermissionHelper.requestPermissionsWithFragment(activity, PermissionHelper.contactsPermissions,
                R.string.permissions_contacts_vkpay,
                R.string.permissions_contacts_vkpay_settings,
                {
                    val contactPickerIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                    startActivityForResult(contactPickerIntent, 21)
                }
            ) { sendError("Cancelled") }
        }

        @JavascriptInterface
        fun VKWebAppOpenQR(data: String) {
            openQRReader(this@VkPayFragment)
        }

        /**
         * Delegates to the controller's GEO handler with the "from_vk_pay" tag.
         */
        @JavascriptInterface
        fun VKWebAppGetGeodata(data: String) {
            getCommands(this@VkPayFragment)?.getHandler(VkUiCommandsController.Commands.GEO)?.handle("from_vk_pay")
        }
    }

    class VkPayArgs: FragmentLauncher {
        constructor() : super(VkPayFragment::class.java) {
            args.putString(URL_ARG_KEY, "https://web-view.vkpay.io");
        }

        constructor(url: String?) : super(VkPayFragment::class.java) {
            var urlNew = url
            if (urlNew == null) {
                urlNew = "https://web-view.vkpay.io"
            } else if (urlNew.startsWith("vkpay")) {
                // the "vkpay" scheme prefix is replaced by the web view address
                urlNew = urlNew.replaceFirst("vkpay", "https://web-view.vkpay.io")
            }
            args.putString(URL_ARG_KEY, urlNew)
        }

        /**
         * Adds a portrait orientation request to the arguments just before launch.
         */
        override fun onBeforeLaunch(context: Context) {
            args.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        }
    }
}
