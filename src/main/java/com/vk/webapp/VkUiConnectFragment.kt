/*
 * A web screen for one catalogue app. The app comes from the arguments, and its notification
 * permission is fetched at creation. Page requests arrive through ConnectBridge, and UI work is
 * posted to the WebView's thread. Server calls go into disposables, and results go back to the
 * page as events. The notificationsEnabled flag decides whether a notification request is answered
 * at once or shows a prompt.
 */
package com.vk.webapp

import android.app.Fragment
import android.webkit.JavascriptInterface
import com.vk.api.apps.AddToMenu
import com.vk.api.apps.RemoveFromMenu
import com.vk.navigation.FragmentLauncher
import com.vk.sharing.Sharing
import com.vk.sharing.attachment.AttachmentInfo
import com.vk.webapp.views.TipDialog
import android.support.v4.app.FragmentActivity
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import org.json.JSONException
import org.json.JSONObject
import sova.api.ApiRequest2
import sova.x.R
import sova.x.api.apps.AppsAllowNotifications
import sova.x.api.apps.AppsDenyNotifications
import sova.x.api.apps.AppsIsNotificationsAllowed
import sova.x.api.apps.AppsUninstall
import sova.x.data.ApiApplication

/**
 * A mini app of the catalogue: the web screen plus the bridge calls that need the app (user info,
 * API calls in its name, notifications, sharing) and the menu actions on it.
 */
class VkUiConnectFragment : VkUiFragment() {

    /**
     * The app is stored under KEY_APP, which onCreate reads back.
     */
    class VkUiConnectBuilder(app: ApiApplication, url: String) : VkUiFragment.Builder(url, VkUiConnectFragment::class.java) {
        init {
            args.putParcelable(KEY_APP, app)
            withBottomNavigation()
            withShareButton()
        }
    }

    /**
     * Set in onCreate; reading it earlier throws.
     */
    lateinit var app: ApiApplication

    /**
     * The cached permission. It decides whether an allow request is answered at once and which
     * event name buildNotificationsEvent picks.
     */
    private var notificationsEnabled = false
    /**
     * The pending one-second share timer, disposed in onDestroy and resetShareState.
     */
    private var shareDisposable: Disposable? = null

    override val webAppBridge: WebAppBridge = ConnectBridge()

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // The app has to be read before refreshAppState, which uses its id.
        app = arguments.getParcelable(KEY_APP)
        refreshAppState(this)
    }

    override fun onDestroy() {
        // Disposing first stops a share result from arriving after destruction.
        shareDisposable?.dispose()
        super.onDestroy()
    }

    fun addToFavorites() {
        disposables.add(AddToMenu(app.id).toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ FavoriteAddedRunnable.run() }, NetworkErrorConsumer))
    }

    fun removeFromFavorites() {
        disposables.add(RemoveFromMenu(app.id).toObservable()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ FavoriteRemovedRunnable.run() }, NetworkErrorConsumer))
    }

    fun uninstall() {
        // The result is true only for a JSON object whose "response" is 1. A missing key reads as
        // 0, so it gives false, as does any other type.
        disposables.add(AppsUninstall(app.id).toObservable()
                .map { (it as? JSONObject)?.optInt("response") == 1 }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(UninstallConsumer(this), NetworkErrorConsumer))
    }

    /**
     * JavascriptInterface methods run on a WebView thread, not the main thread, so the handlers
     * below post UI work through webView.
     */
    inner class ConnectBridge : JsBridge() {
        @JavascriptInterface
        fun VKWebAppGetUserInfo(data: String) {
            loadUserInfo(this@VkUiConnectFragment)
        }

        @JavascriptInterface
        fun VKWebAppAllowNotifications(data: String) {
            val context = activity
            // When already allowed, the page is answered at once with empty data and no prompt is
            // shown.
            if (notificationsEnabled) {
                webAppBridge.sendEvent("VKWebAppAllowNotificationsResult", JSONObject())
            } else if (context is FragmentActivity) {
                // A support activity gets a TipDialog whose listener carries on. Other activities
                // get a plain dialog, where cancel sends nothing back to the page.
                webView?.post {
                    val dialog = TipDialog.create(R.drawable.ic_notification_outline_56,
                            getString(R.string.vk_apps_permissions_notifications_title),
                            getString(R.string.vk_apps_permissions_notifications_subtitle))
                    dialog.setListener(NotificationTipListener(this@VkUiConnectFragment))
                    dialog.show(context.supportFragmentManager, "")
                }
            } else {
                webView?.post {
                    android.app.AlertDialog.Builder(activity)
                            .setMessage(R.string.vk_apps_permissions_notifications_subtitle)
                            .setPositiveButton(R.string.vk_apps_allow, ConfirmDialogListener(this@VkUiConnectFragment))
                            .setNegativeButton(R.string.cancel, null)
                            .show()
                }
            }
        }

        @JavascriptInterface
        fun VKWebAppDenyNotifications(data: String) {
            // Uses the same true-only-on-1 mapping as uninstall.
            disposables.add(AppsDenyNotifications(app.id).toObservable()
                    .map { (it as? JSONObject)?.optInt("response") == 1 }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(NotificationsToggleConsumer(this@VkUiConnectFragment), DenyNotificationsErrorConsumer(this@VkUiConnectFragment)))
        }

        @JavascriptInterface
        fun VKWebAppCallAPIMethod(data: String) {
            val json: JSONObject
            val request: ApiRequest2<Any>
            try {
                json = JSONObject(data)
                // Invalid JSON or a missing "method" throws here; the error goes to
                // ApiErrorConsumer and nothing is sent.
                request = ApiRequest2<Any>(json.getString("method"))
            } catch (e: JSONException) {
                ApiErrorConsumer(this@VkUiConnectFragment).accept(e)
                return
            }
            val params = json.optJSONObject("params")
            // Each param is passed as a string, e.g. {"user_ids":1} becomes user_ids="1".
            params?.keys()?.forEach { key -> request.param(key, params.optString(key)) }
            // The page's request_id is put back into the result, e.g. {"response":[…]} becomes
            // {"response":[…],"request_id":"a1"}. With none given, an empty id is added, which
            // buildEventJson drops. A non-object response fails in map and reaches the error
            // consumer. Unlike the other calls, results are not moved to the main thread.
            val id = json.optString("request_id")
            disposables.add(request.toObservable()
                    .map { JSONObject(it.toString()).put("request_id", id).toString() }
                    .subscribe(ResultEventConsumer(this@VkUiConnectFragment, "VKWebAppCallAPIMethodResult"), ApiErrorConsumer(this@VkUiConnectFragment)))
        }

        @JavascriptInterface
        fun VKWebAppShare(data: String) {
            // A missing "link" shares an empty string.
            webView?.post { share(JSONObject(data).optString("link")) }
        }
    }

    private fun share(link: String) {
        val info = AttachmentInfo.Builder(11).put("link", link).build()
        Sharing.from(activity).withAttachment(info).share()
        // The share screen gives no result back: the page hears of it once it is on its way.
        setShareDisposable(this, io.reactivex.Observable.timer(1, java.util.concurrent.TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ShareResultConsumer(this)))
    }

    companion object {
        private const val KEY_APP = "app"

        @JvmStatic
        fun buildEventJson(fragment: VkUiConnectFragment, response: String, eventName: String): JSONObject {
            val data = JSONObject()
            val json = JSONObject(response)
            data.put("response", json.opt("response"))
            val id = json.optString("request_id")
            if (id.isNotEmpty()) data.put("request_id", id)
            return createEventJson(eventName, data)
        }

        @JvmStatic
        fun buildNotificationsEvent(fragment: VkUiConnectFragment): JSONObject =
                createEventJson(if (fragment.notificationsEnabled) "VKWebAppDenyNotificationsResult" else "VKWebAppAllowNotificationsResult", JSONObject())

        @JvmStatic
        fun buildUserInfoEvent(fragment: VkUiConnectFragment, user: JSONObject?): JSONObject =
                createEventJson("VKWebAppGetUserInfoResult", user ?: JSONObject())

        @JvmStatic
        fun loadUserInfo(fragment: VkUiConnectFragment) {
            // The result is not moved to the main thread here.
            fragment.disposables.add(ApiRequest2<JSONObject>("users.get")
                    .param("fields", "photo_100,photo_200,sex,city,country,timezone")
                    .toObservable()
                    .subscribe(UserInfoConsumer(fragment), UserInfoErrorConsumer(fragment)))
        }

        /** Reads whether the app may send notifications. */
        @JvmStatic
        fun refreshAppState(fragment: VkUiConnectFragment) {
            // Needs app set, so it runs after onCreate has read the arguments.
            fragment.disposables.add(AppsIsNotificationsAllowed(fragment.app.id).toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(NotificationStateConsumer(fragment), NetworkErrorConsumer))
        }

        /** The user agreed in the tip: ask the server. */
        @JvmStatic
        fun requestNotifications(fragment: VkUiConnectFragment) = enableNotifications(fragment)

        @JvmStatic
        fun enableNotifications(fragment: VkUiConnectFragment) {
            // The stored state is updated first. Only a granted result sends
            // AllowNotificationsResult; a refusal sends nothing from here.
            fragment.disposables.add(AppsAllowNotifications(fragment.app.id).toObservable()
                    .map { (it as? JSONObject)?.optInt("response") == 1 }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ allowed ->
                        NotificationStateConsumer(fragment).accept(allowed)
                        if (allowed) fragment.webAppBridge.sendEvent("VKWebAppAllowNotificationsResult", JSONObject())
                    }, ApiErrorConsumer(fragment)))
        }

        @JvmStatic
        fun setNotificationsEnabled(fragment: VkUiConnectFragment, enabled: Boolean) {
            fragment.notificationsEnabled = enabled
        }

        @JvmStatic
        fun resetShareState(fragment: VkUiConnectFragment) {
            fragment.shareDisposable?.dispose()
        }

        @JvmStatic
        fun setShareDisposable(fragment: VkUiConnectFragment, disposable: Disposable?) {
            fragment.shareDisposable = disposable
        }
    }
}
