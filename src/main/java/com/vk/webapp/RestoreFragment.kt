/*
 * Hosts the account restore web page and serves its native requests: searching for a user and
 * verifying a phone through LibVerifier. A user search opens RestoreSearchFragment for result, and
 * the chosen profile returns through onActivityResult under code 20. Verification starts after a
 * phone-state permission request and creates one LibVerifier lazily, with this fragment as its
 * listener. It reports back as VKWebAppLibverifyOnConfirmed or VKWebAppLibverifyOnError events.
 * Codes the user enters arrive through VKWebAppLibverifyCheck.
 */
package com.vk.webapp

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.webkit.JavascriptInterface
import com.vk.auth.libverify.LibVerifier
import com.vk.navigation.FragmentLauncher
import com.vk.navigation.NavigationHandle
import com.vk.permission.PermissionHelper
import com.vk.search.fragment.RestoreSearchFragment
import org.json.JSONException
import org.json.JSONObject
import ru.mail.libverify.api.VerificationApi
import ru.mail.libverify.controls.VerificationController
import ru.mail.libverify.controls.VerificationListener
import sova.x.Density
import sova.x.R
import sova.x.UserProfile
import sova.x.ViewUtils
import sova.app.utils.L

class RestoreFragment : VkUiFragment(), NavigationHandle, VerificationListener {

    private val JSBridge: WebAppBridge = RestoreJsBridge()
    /**
     * Null until the first verification request and then reused. While it is null, verifySmsCode
     * reports any code as incorrect.
     */
    private var verifier: LibVerifier? = null
    /**
     * Built in onViewCreated; any onProgress call made before then does nothing because of the
     * safe calls.
     */
    private var progressDialog: ProgressDialog? = null

    override val webAppBridge: WebAppBridge
        get() = JSBridge

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 20 is the request code used when picking a user
        if (requestCode == 20 && resultCode == -1 && data != null) {
            // -1 is Activity.RESULT_OK. The picked profile is sent to the page with its id, full
            // name, photo and description.
            val user = data.getParcelableExtra<UserProfile>("user_profile")
            JSBridge.dispatchEvent(buildUserFoundResult(user))
        }
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar?.setTitle(R.string.vk_ui_restore)

        progressDialog = ProgressDialog(activity)
        progressDialog?.setMessage(getString(R.string.loading))
    }

    override fun onCompleted(phone: String, session: String, code: String) {
        // Confirms with the verifier before reading its descriptor. If verifier is null, the
        // source name is null and org.json's put drops the validate_source key.
        verifier?.onConfirmed()
        val sourceName = verifier?.getDescriptor()?.source?.name
        val payload = JSONObject()
        payload.put("validate_session", session)
        payload.put("validate_token", code)
        payload.put("validate_source", sourceName)
        JSBridge.dispatchEvent(VkUiFragment.createEventJson("VKWebAppLibverifyOnConfirmed", payload))
    }

    /**
     * Null reasons are ignored. Other failures, including IVR call errors below, reach the page
     * through sendFailure.
     */
    override fun onError(code: VerificationApi.FailReason?) {
        if (code != null) {
            sendFailure(code)
        }
    }

    private fun sendFailure(failReason: VerificationApi.FailReason) {
        // Sends the enum name as code plus its description, e.g. INCORRECT_SMS_CODE from
        // verifySmsCode.
        val code: String? = failReason.name
        val description: String? = failReason.description
        val payload = JSONObject()
        payload.put("code", code)
        payload.put("description", description)
        JSBridge.dispatchEvent(VkUiFragment.createEventJson("VKWebAppLibverifyOnError", payload))
    }

    override fun onIvrCallCompleted() {
    }

    override fun onIvrCallError(code: VerificationApi.FailReason?) {
        if (code != null) {
            sendFailure(code)
        }
    }

    override fun onIvrTimeoutUpdated() {
    }

    override fun onPhoneNumberSearchResult(code: String?) {
    }

    override fun onSmsCodeReceived(code: String) {
        L.e(code)
    }

    override fun onStateChanged(state: VerificationController.State?) {
        L.e(state.toString())
    }

    /**
     * Shows or dismisses the progress dialog to match the verifier's busy state.
     */
    override fun onProgress(show: Boolean) {
        if (show) {
            progressDialog?.show()
        } else {
            ViewUtils.dismissDialog(progressDialog)
        }
    }

    /**
     * Both callbacks call startLibVerify, so verification proceeds whether or not the phone-state
     * permissions are granted.
     */
    private fun requestLibVerify(fragment: RestoreFragment, phone: String?) {
        PermissionHelper.requestPermissionsWithFragment(fragment.activity,
                PermissionHelper.phoneStatePermissions,
                R.string.permissions_2fa_phone,
                R.string.permissions_2fa_phone_settings,
                {
                    startLibVerify(fragment, phone)
                },
                { startLibVerify(fragment, phone) })
    }

    private fun verifySmsCode(fragment: RestoreFragment, code: String?) {
        try {
            // If the verifier is missing or isValidSmsCode rejects the code, the page gets
            // INCORRECT_SMS_CODE through onError. Only valid codes reach onEnterSmsCode, and any
            // exception is logged and swallowed.
            if (fragment.verifier == null || !fragment.verifier!!.isValidSmsCode(code)) {
                fragment.onError(VerificationApi.FailReason.INCORRECT_SMS_CODE)
                return
            }
            fragment.verifier?.onEnterSmsCode(code)
        } catch (e: Exception) {
            L.d(e)
        }
    }

    private fun startLibVerify(fragment: RestoreFragment, phone: String?) {
        // Creates the verifier once with this fragment as its listener, so later requests call
        // onStart on the same instance.
        if (fragment.verifier == null) {
            fragment.verifier = LibVerifier(fragment.context, "vk_fast_restore")
            fragment.verifier?.setListener(fragment)
        }
        fragment.verifier?.onStart(phone)
    }

    companion object RestoreResults {

        private fun buildRestoreUrl(accessToken: String?): String {
            val uriBuilder = Uri.Builder().scheme("https")
                    .authority(VkUiFragment.getHostUri())
                    .appendPath("restore")
                    .appendQueryParameter("lang", Density.language())

            if (accessToken.isNullOrEmpty().not()) {
                val uri = Uri.parse(accessToken)
                // copy every query parameter of the given url
                uri.queryParameterNames.forEach {
                    uriBuilder.appendQueryParameter(it, uri.getQueryParameter(it))
                }
            }

            return uriBuilder.build().toString()
        }

        private fun buildUserFoundResult(user: UserProfile): JSONObject {
            val userJson = JSONObject()
            userJson.put("id", user.uid)
            userJson.put("full_name", user.fullName)
            userJson.put("photo", user.photo)
            userJson.put("home_place", user.description)
            return VkUiFragment.createEventJson("VKWebAppUserFound", userJson)
        }
    }

    private inner class RestoreJsBridge : JsBridge() {

        @JavascriptInterface
        @Throws(JSONException::class)
        fun VKWebAppUsersSearch(jsonParams: String) {
            val params = JSONObject(jsonParams)
            // Hands the page's access_token to the search screen. The picked user returns under
            // request code 20.
            val usersSearchArgs = RestoreSearchFragment.Builder(params.optString("access_token"))
            usersSearchArgs.startFragmentForResult(this@RestoreFragment, 20)
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun VKWebAppLibverifyRequest(jsonParams: String) {
            val params = JSONObject(jsonParams)
            requestLibVerify(this@RestoreFragment, params.optString("phone"))
        }

        @JavascriptInterface
        @Throws(JSONException::class)
        fun VKWebAppLibverifyCheck(jsonParams: String) {
            val params = JSONObject(jsonParams)
            verifySmsCode(this@RestoreFragment, params.optString("code"))
        }

    }

    class RestoreFragmentBuilder @JvmOverloads constructor(accessToken: String? = null) : FragmentLauncher(RestoreFragment::class.java) {
        init {
            args.putString(VkUiFragment.URL_ARG_KEY, buildRestoreUrl(accessToken))
        }
    }

}
