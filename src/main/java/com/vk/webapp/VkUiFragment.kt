/*
 * Hosts a web app in a WebView inside a loader fragment and connects the page's JavaScript to
 * native screens. onCreate reads the start URL, onCreateContentView builds and configures the
 * WebView and registers the bridge, and onViewCreated hides the toolbar, starts loading and can
 * add a bottom panel; doLoadData then either loads the URL or reloads the page. Page calls arrive
 * on JsBridge methods, which post UI work to the WebView, and dialog buttons send their handlers
 * back through dispatchEvent. File picking is split in two: the chrome client stores the WebView's
 * callbacks and launches a chooser once permission is granted, and onActivityResult delivers the
 * chosen or captured Uri and clears the callbacks. The errorShown flag, together with the loader's
 * loaded state, decides between a first load, a reload and showing the error view.
 */
package com.vk.webapp

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.preference.PreferenceManager
import android.provider.MediaStore
import android.support.annotation.RequiresApi
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.graphics.drawable.DrawableCompat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.vk.analytics.eventtracking.VkTracker
import com.vk.common.links.LinkRouter
import com.vk.core.extensions.DrawableExtensions
import com.vk.core.extensions.setBottomMargin
import com.vk.core.files.FileUtils
import com.vk.core.util.Screen
import com.vk.core.util.ToastUtils
import com.vk.core.view.AppBarShadowView
import com.vk.extensions.isNotNullOrEmpty
import com.vk.navigation.FragmentLauncher
import com.vk.permission.PermissionHelper
import com.vk.sharing.attachment.AttachmentInfo
import com.vk.sharing.Sharing
import com.vk.webapp.helpers.NavigationHelper
import com.vk.webapp.views.BottomPanelView
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import me.brasavel.appkit.fragments.LoaderFragment
import org.json.JSONObject
import sova.app.utils.L
import sova.x.AlertDialogs
import sova.x.R
import sova.x.VKApplication
import sova.x.fragments.Checkable2
import sova.x.ViewUtils
import sova.x.analytics.FragmentAnalytics

/**
 * isChecked, from Checkable2, consumes the call by stepping back through WebView history when
 * there is history to step back through.
 */
open class VkUiFragment : LoaderFragment(), Checkable2 {

    companion object {
        /**
         * Results with this code go to the pending* callbacks branch of onActivityResult. This
         * code is separate from FILE_CHOOSER_REQUEST_CODE (11), which launchChooser uses.
         */
        private val FILE_PICKER_REQUEST_CODE: Int = 9999
        private val DEFAULT_SPA_URI = "https://vk.com/spa"

        private val DEFAULT_VK_HOST_URI = "static.vk.com"

        /**
         * Reads the "vkUiHostUri" key from the default shared preferences. The fallback is a bare
         * host name with no scheme or path.
         */
        fun getHostUri(): String {
            return PreferenceManager.getDefaultSharedPreferences(VKApplication.appContext).getString("vkUiHostUri", DEFAULT_VK_HOST_URI)
        }

        @JvmStatic
        fun getSpaUrl(): String {
            return PreferenceManager.getDefaultSharedPreferences(VKApplication.appContext).getString("spaUri", this.DEFAULT_SPA_URI)
        }

        /**
         * addJavascriptInterface exposes webAppBridge to page scripts as a global object with this
         * name.
         */
        private val JS_INTERFACE_NAME = "AndroidBridge"
        private val ACCESS_TOKEN_REQUEST_CODE = 10
        private val FILE_CHOOSER_REQUEST_CODE = 11
        const val URL_ARG_KEY = "key_url"
        /**
         * Computed once, when the companion initializes. It sits on external storage and is used
         * as the WebView app-cache path.
         */
        private val CACHE_DIR = File(Environment.getExternalStorageDirectory(), ".vkontakte/cache/html")

        /**
         * VKWebAppClose compares the page's "status" field against these two strings.
         */
        private val SUCCESS_STATUS = "success"
        private val ERROR_STATUS = "error"

        /**
         * Builds {"type": type, "data": data}. With a null data argument, org.json's put removes
         * the key, so the result holds only "type".
         */
        fun createEventJson(type: String, data: JSONObject?): JSONObject {
            val json = JSONObject()
            json.put("type", type)
            json.put("data", data)
            return json
        }

        private fun parseAcceptTypes(acceptTypes: String?): Array<String> {
            return if (acceptTypes.isNotNullOrEmpty()) acceptTypes!!.split(",").toTypedArray() else arrayOf("*/*")
        }
    }

    open class Builder @JvmOverloads constructor(
            url: String,
            fragmentClass: Class<out Fragment> = VkUiFragment::class.java) : FragmentLauncher(fragmentClass) {

        init {
            args.putString(URL_ARG_KEY, url)
        }

        /**
         * Setting either this flag or shareButton makes onViewCreated add the bottom panel. This
         * flag also keeps the panel's navigation part visible.
         */
        fun withBottomNavigation(): Builder {
            args.putBoolean("bottomNavigation", true)
            return this
        }

        /**
         * Keeps the panel's share button visible and makes onViewCreated create a NavigationHelper
         * for the WebView.
         */
        fun withShareButton(): Builder {
            args.putBoolean("shareButton", true)
            return this
        }
    }

    /**
     * Assigned before the WebView is constructed, so it exists even when construction fails.
     */
    lateinit var container: ViewGroup

    /**
     * Null before onCreateContentView, after onDestroyView, and when WebView construction threw,
     * which is why every use goes through ?.
     */
    private var webView: WebView? = null
    private var url: String? = null
    /**
     * Set by showError. doLoadData reads it to choose between reload and loadUrl, then clears it.
     * While it is true, VKWebAppInit and VKWebAppClose do nothing.
     */
    private var errorShown: Boolean = false

    /**
     * Callback for the newer file chooser, and fileUriCallback below is for the older one. A
     * stored callback is answered with null before it is replaced, so an earlier request is never
     * left waiting.
     */
    private var filePathsCallback: ValueCallback<Array<Uri>>? = null
    private var fileUriCallback: ValueCallback<Uri>? = null
    private var compactMode: Boolean = false

    private var bottomPanel: BottomPanelView? = null
    var navigationHelper: NavigationHelper? = null
        private set
    /**
     * Answered in the FILE_PICKER_REQUEST_CODE branch and in the permission-denied path, and
     * cleared in both.
     */
    private var pendingFileUriCallback: ValueCallback<Uri>? = null
    private var pendingFilePathsCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by launchChooser when a camera output file is created. It is the fallback result when
     * the activity result carries no data.
     */
    private var cameraUri: Uri? = null
    private var pendingUri: Uri? = null

    /**
     * Open so subclasses can supply their own bridge. onCreateContentView hands it the WebView
     * before registering it.
     */
    open val webAppBridge: WebAppBridge = JsBridge()
    private var largeText: Boolean = false
    /**
     * While true, onPause pauses the WebView. disableResumeOnPause sets it to false, after which
     * the WebView keeps running while the fragment is paused.
     */
    private var resumeWebViewOnPause = true
    /**
     * Disposed in onDestroyView along with the WebView.
     */
    protected val disposables = CompositeDisposable()

    private val chromeClient = FileChooserChromeClient()

    /**
     * Covers both the API 21+ onShowFileChooser, which uses an array callback, and the older
     * openFileChooser overloads, which use a single-Uri callback. All of them store their callback
     * and end in launchChooser. The result returns through onActivityResult with
     * FILE_CHOOSER_REQUEST_CODE.
     */
    inner class FileChooserChromeClient : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            // Forwards page console output, with its line number and source, to the app log.
            L.d("VkUiFragment", consoleMessage.message(), consoleMessage.lineNumber(), consoleMessage.sourceId())
            return super.onConsoleMessage(consoleMessage)
        }

        // Returning true tells the WebView that the stored callback will be answered later.
        // Returning false leaves the request to the WebView's default handling.
        override fun onShowFileChooser(
                webView: WebView,
                callback: ValueCallback<Array<Uri>>,
                fileChooserParams: WebChromeClient.FileChooserParams?): Boolean {
            // Double check that we don't have any existing callbacks
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return false
            }
            if (filePathsCallback != null) {
                filePathsCallback!!.onReceiveValue(null)
            }
            filePathsCallback = callback

            val acceptTypes = if (fileChooserParams?.acceptTypes?.size ?: 0 > 0) {
                parseAcceptTypes(fileChooserParams!!.acceptTypes[0])
            } else {
                arrayOf("*/*")
            }


            // With null params, capture defaults to on. Otherwise isCaptureEnabled decides.
            launchChooser(acceptTypes, fileChooserParams?.isCaptureEnabled ?: true)
            return true
        }

        // Capture is offered only when the capture hint is exactly "camera".
        override fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String?, capture: String?) {
            if (fileUriCallback != null) {
                fileUriCallback!!.onReceiveValue(null)
            }
            fileUriCallback = valueCallback
            launchChooser(parseAcceptTypes(acceptType), "camera" == capture)
        }

        // This overload and the one below always offer the camera.
        fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String?) {
            if (fileUriCallback != null) {
                fileUriCallback!!.onReceiveValue(null)
            }
            fileUriCallback = valueCallback
            launchChooser(parseAcceptTypes(acceptType), true)
        }

        fun openFileChooser(valueCallback: ValueCallback<Uri>) {
            if (fileUriCallback != null) {
                fileUriCallback!!.onReceiveValue(null)
            }
            fileUriCallback = valueCallback
            launchChooser(arrayOf(), true)
        }

        private fun launchChooser(acceptTypes: Array<String>, capture: Boolean) {
            var captureIntent: Intent? = null
            if (capture) {
                captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The output file is created only when some activity can handle image capture. If
                // creation throws IOException, the error is logged and the capture intent goes out
                // without EXTRA_OUTPUT.
                if (captureIntent.resolveActivity(activity.packageManager) != null) {

                    try {
                        val file = FileUtils.createCameraFile()
                        // Remembered because a capture written to EXTRA_OUTPUT can come back
                        // without a data Uri, and onActivityResult then falls back to this value.
                        cameraUri = FileUtils.toUri(file)
                        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.toUri(file))
                    } catch (e: IOException) {
                        L.e(e)
                    }

                }
            }

            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.type = "*/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes)

            val chooserIntent = Intent(Intent.ACTION_CHOOSER)
            chooserIntent.putExtra(Intent.EXTRA_INTENT, intent)
            if (captureIntent != null) {
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(captureIntent))
            }



            // Requests camera and storage permission when capturing, and storage only otherwise.
            // If granted, it starts the chooser with FILE_CHOOSER_REQUEST_CODE. If denied, all
            // four stored callbacks are answered with null and cleared, and both saved Uris are
            // reset, so the page's file input is not left waiting.
            PermissionHelper.requestPermissionsWithFragment(
                    activity,
                    if (capture) PermissionHelper.cameraStoragePermissions else PermissionHelper.externalStoragePermissions,
                    if (capture) R.string.permissions_vkui_disk_camera else R.string.permissions_storage,
                    if (capture) R.string.permissions_vkui_disk_camera_settings else R.string.permissions_storage,
                    {
                        startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE)
                    },
                    { _ ->
                        pendingFilePathsCallback?.onReceiveValue(null)
                        pendingFileUriCallback?.onReceiveValue(null)
                        pendingFilePathsCallback = null
                        pendingFileUriCallback = null

                        filePathsCallback?.onReceiveValue(null)
                        fileUriCallback?.onReceiveValue(null)
                        filePathsCallback = null
                        fileUriCallback = null

                        cameraUri = null
                        pendingUri = null
                    })
        }

    }


    /**
     * Before loaded becomes true, any reported error shows the error view, including one for a
     * sub-resource from the request-based callback. After that, errors are ignored, so the running
     * app stays on screen.
     */
    private val webViewClient = object : WebViewClient() {


        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            if (loaded) return
            showError()
        }

        override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
            super.onReceivedError(view, errorCode, description, failingUrl)
            if (loaded) return
            showError()
        }

        // Both overloads route to handleUrl. Returning false lets the WebView navigate by itself.
        override fun shouldOverrideUrlLoading(view: WebView, s: String): Boolean {
            return handleUrl(s)
        }

        @RequiresApi(21)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            return handleUrl(request.url.toString())
        }
    }

    /**
     * arguments must be present. Builder always stores the URL under this key. setUrl can replace
     * the value before doLoadData runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        url = arguments.getString(URL_ARG_KEY)
    }

    /**
     * The WebView is detached from its parent before destroy, and the reference is cleared so
     * later ?. calls do nothing.
     */
    override fun onDestroyView() {
        val parent = webView?.parent
        if (parent is ViewGroup) {
            parent.removeView(webView)
        }

        webView?.destroy()
        webView = null
        disposables.dispose()
        super.onDestroyView()
    }

    /**
     * If the WebView cannot be built, the error is logged, showError is posted 200 ms later and a
     * blank View is returned. webView stays null in that case.
     */
    final override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        this.container = FrameLayout(activity)
        try {
            webView = WebView(activity)
        } catch (e: Exception) {
            VkTracker.logException(e)
            ViewUtils.postDelayed(Runnable { showError() }, 200L)
            return View(activity)
        }


        webView?.id = R.id.webview
        webView?.webViewClient = webViewClient
        webView?.webChromeClient = chromeClient
        // The bridge gets the WebView before it is registered, so it can push events to the page.
        webAppBridge.webView = webView
        webView?.addJavascriptInterface(webAppBridge, JS_INTERFACE_NAME)

        val settings = webView?.settings
        if (settings != null) {
            settings.setAppCacheEnabled(true)
            settings.setAppCachePath(CACHE_DIR.absolutePath)
            settings.domStorageEnabled = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.allowFileAccess = true

            settings.javaScriptEnabled = true
            // textZoom 100 ignores the system font scale, and 16 sets the base font size.
            if (isLargeText()) {
                settings.textZoom = 100
                settings.defaultFontSize = 16
            }
        }

        this.container.addView(webView)
        return this.container
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Weak references keep the global-layout listener from holding the toolbar and shadow
        // strongly. On each layout pass, the shadow syncs with the toolbar.
        val toolbarRef = WeakReference(toolbar)
        val shadowView = view!!.findViewById(R.id.shadow) as AppBarShadowView?
        val shadowRef = WeakReference<AppBarShadowView?>(shadowView)

        toolbar?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                shadowRef.get()?.syncWithView(toolbarRef.get())
            }
        })

        toolbar.overflowIcon?.let {
            // mutate() comes before tinting, so other users of the same drawable keep their
            // original color.
            val icon = DrawableCompat.wrap(it.mutate())
            DrawableExtensions.tint(icon, ContextCompat.getColor(activity!!, R.color.caption_gray));
        }

        // The toolbar stays hidden until showError reveals it. Loading starts only when the
        // content is neither loaded nor in the error state.
        hideToolbar()
        if (!loaded && !errorShown) startLoading()

        if (arguments.getBoolean("shareButton") || arguments.getBoolean("bottomNavigation")) {
            bottomPanel = BottomPanelView(activity!!).also {
                this.contentFrame.addView(it)
            }
            // Content gets a bottom margin equal to the panel's height so the panel does not cover
            // the page. Gravity is set only when the frame is a CoordinatorLayout, because the
            // cast requires that layout.
            this.content.setBottomMargin(resources.getDimensionPixelSize(R.dimen.ui_kit_bottom_panel))
            if (this.contentFrame is CoordinatorLayout) {
                (this.bottomPanel?.layoutParams as CoordinatorLayout.LayoutParams).gravity = Gravity.BOTTOM
            }

            bottomPanel?.reply?.setOnClickListener { shareLink() }

            if (!arguments.getBoolean("bottomNavigation")) {
                bottomPanel?.setBottomNavigationVisible(false)
            }

            if (!arguments.getBoolean("shareButton")) {
                bottomPanel?.setShareButtonVisible(false)
            } else {
                // Created only with the share button, so navigation-state updates from the page
                // have an effect only in that case.
                navigationHelper = NavigationHelper(webView)
                bottomPanel?.setNavigationHelper(navigationHelper!!)
            }
        }

        // True everywhere except on tablets below API 21.
        cardLayout = !Screen.isTablet(context) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
    }

    /**
     * Shares the url field, which is the URL the fragment was given or set, not the page the
     * WebView has since navigated to.
     */
    open fun shareLink() {
        val info = AttachmentInfo.Builder(11)
                .put("link", url)
                .build()

        (Sharing.from(activity)
                .withAttachment(info)
                .share())
    }

    /**
     * Handles three request codes: the access-token screen, the WebView file chooser and the
     * pending-callback file picker.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == ACCESS_TOKEN_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                val responseData = JSONObject()
                responseData.put("access_token", data.getStringExtra("access_token"))
                webAppBridge.sendEvent("VKWebAppAccessTokenReceived", responseData)
            } else {
                val failResponseData = JSONObject()
                // On failure, the description comes from the "error" extra or defaults to
                // "unknown_error", and the error view replaces the page.
                failResponseData.put("error_description", if (data != null) data.extras.getString("error", "unknown_error") else "unknown_error")
                webAppBridge.sendEvent("VKWebAppAccessTokenFailed", failResponseData)
                showError()
            }
        } else if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            var result: Uri?
            if (resultCode == Activity.RESULT_OK) {
                // A null result intent is treated as a camera capture, so cameraUri is used.
                // Otherwise data.data is used, and if that is null the page receives null.
                result = if (data == null) cameraUri else data.data
                filePathsCallback?.onReceiveValue(if (result == null) null else arrayOf<Uri>(result))
                fileUriCallback?.onReceiveValue(result)
            } else {
                filePathsCallback?.onReceiveValue(null)
                fileUriCallback?.onReceiveValue(null)
            }
            // Cleared so the next chooser request starts fresh.
            filePathsCallback = null
            fileUriCallback = null
        }


        // Uses the result's dataString if present. Otherwise it uses cameraUri, then pendingUri,
        // but only when the file at that path is non-empty; File.length() is 0 for a missing file,
        // so an untouched capture file counts as no result.
        if (requestCode == FILE_PICKER_REQUEST_CODE) {
            val result: Uri? = if (resultCode == Activity.RESULT_OK) {
                if (data != null && data.dataString != null) {
                    Uri.parse(data.dataString)
                } else {
                    if (cameraUri != null && File(cameraUri!!.path).length() > 0) {
                        cameraUri
                    } else if (pendingUri != null && File(pendingUri!!.path).length() > 0) {
                        pendingUri
                    } else {
                        null
                    }
                }
            } else {
                null
            }

            if (result != null) {
                pendingFilePathsCallback?.onReceiveValue(
                        arrayOf(result)
                )
                pendingFileUriCallback?.onReceiveValue(result)
            } else {
                pendingFilePathsCallback?.onReceiveValue(null)
                pendingFileUriCallback?.onReceiveValue(null)
            }

            // Clears all pending state, whatever the outcome.
            pendingFilePathsCallback = null
            pendingFileUriCallback = null
            cameraUri = null
            pendingUri = null
        }
    }

    /**
     * The WebView is resumed and paused in step with the fragment, apart from the opt-out in
     * onPause.
     */
    override fun onResume() {
        super.onResume()
        webView?.onResume()
    }

    override fun onPause() {
        if (resumeWebViewOnPause)
            webView?.onPause()
        super.onPause()
    }

    /**
     * True when the hosting activity has other activities below it in its task.
     */
    fun isNotTaskRoot(): Boolean {
        return !activity.isTaskRoot
    }

    /**
     * Only records analytics; it does not navigate the WebView.
     */
    open fun goBack() {
        FragmentAnalytics.trackBack(this)
    }

    protected open fun hideToolbar() {
        toolbar?.visibility = View.GONE
    }

    override fun onRefresh() {}

    /**
     * For example, on the first call errorShown is false, so url is loaded. After showError it is
     * true, so the current page is reloaded and the flag is cleared before the load starts.
     */
    final override fun doLoadData() {
        val reload = errorShown
        errorShown = false
        if (reload) {
            webView?.reload()
        } else {
            webView?.loadUrl(url)
        }
    }

    /**
     * Returns true after stepping back one history entry. Returns false when there is no WebView
     * or no history.
     */
    override fun isChecked(): Boolean {
        return if (webView != null && webView!!.canGoBack()) {
            webView?.goBack()
            true
        } else {
            false
        }
    }

    /**
     * In compact mode, every navigation the WebView offers through shouldOverrideUrlLoading goes
     * to LinkRouter, and the WebView stays where it is. Otherwise the WebView loads the URL
     * itself.
     */
    protected open fun handleUrl(url: String): Boolean {
        if (isCompactMode()) {
            LinkRouter.openLink(context, url)
            return true
        }
        return false
    }

    protected open fun isCompactMode(): Boolean {
        return compactMode
    }

    protected open fun isLargeText(): Boolean {
        return largeText
    }

    /**
     * Called on WebView load errors, failed WebView creation, access-token failure and the bridge
     * close callback. The toolbar is shown again, and errorShown makes the next doLoadData reload.
     */
    fun showError() {
        toolbar?.visibility = View.VISIBLE

        // Replaces the content with the error view (a tap there loads again)
        onError(getString(R.string.err_text))

        errorShown = true;
    }

    /**
     * data must be non-null. Actions at positions 0, 1 and 2 become the positive, negative and
     * neutral buttons; entries that are not objects are skipped, and any further entries are
     * ignored. A tapped button dispatches its "handler" object, if any, back to the page and then
     * cancels the dialog.
     */
    private fun showAlertDialog(data: JSONObject?) {
        val dialogBuilder = AlertDialogs.AlertDialogBuilder(activity)

        dialogBuilder.setTitle(data!!.optString("title"))
        dialogBuilder.setMessage(data.optString("message"))

        val actions = data.optJSONArray("actions")
        if (actions != null) {
            val okAction = actions.opt(0) as? JSONObject;
            if (okAction != null) {
                val okButtonName = okAction.optString("title")
                val okEventData = okAction.optJSONObject("handler")
                dialogBuilder.setPositiveButton(okButtonName) { dialog, which ->
                    if (okEventData != null) {
                        webAppBridge.dispatchEvent(okEventData)
                    }
                    dialog.cancel()
                }
            }

            val stopAction = actions.opt(1) as? JSONObject
            if (stopAction != null) {
                val stopButtonName = stopAction.optString("title")
                val stopEventData = stopAction.optJSONObject("handler")
                dialogBuilder.setNegativeButton(stopButtonName) { dialog, which ->
                    if (stopEventData != null) {
                        webAppBridge.dispatchEvent(stopEventData)
                    }
                    dialog.cancel()
                }
            }

            val cancelAction = actions.opt(2) as? JSONObject
            if (cancelAction != null) {
                val cancelButtonName = cancelAction.optString("title")
                val cancelEventData = cancelAction.optJSONObject("handler")
                dialogBuilder.setNeutralButton(cancelButtonName) { dialog, which ->
                    if (cancelEventData != null) {
                        webAppBridge.dispatchEvent(cancelEventData)
                    }
                    dialog.cancel()
                }
            }
        }

        dialogBuilder.show()
    }

    /**
     * Each action's "title" becomes a list item. Every entry is cast to JSONObject, so the array
     * must hold only objects. A tap dispatches that entry's handler and closes the sheet.
     */
    private fun showActionSheet(data: JSONObject?) {
        val dialogBuilder = AlertDialogs.AlertDialogBuilder(activity)
        dialogBuilder.setTitle(data!!.optString("title"))

        val actions = data.optJSONArray("actions")
        val actionsTitle = arrayOfNulls<String>(actions?.length() ?: 0)
        for (i in actionsTitle.indices) {
            val action = actions.get(i) as JSONObject
            actionsTitle[i] = action.optString("title")
        }

        dialogBuilder.setItems(
                actionsTitle,
                DialogInterface.OnClickListener { dialog, which ->
                    val action = actions.get(which) as JSONObject

                    val eventData = action.optJSONObject("handler")
                    if (eventData != null) {
                        webAppBridge.dispatchEvent(eventData)
                    }
                    dialog.cancel()
                })

        dialogBuilder.show()
    }

    /**
     * Once called, onPause leaves the WebView running.
     */
    protected fun disableResumeOnPause(needPause: Boolean) {
        resumeWebViewOnPause = false
    }

    /**
     * Takes effect on the next doLoadData that calls loadUrl, not on a reload.
     */
    fun setUrl(url: String) {
        this.url = url
    }



    open inner class JsBridge : WebAppBridge() {

        init {
            setCloseCallback {
                showError()
            }
        }

        @JavascriptInterface
        fun VKWebAppInit(data: String) {
            // Ignored if the error view is showing. Otherwise it hides the toolbar and calls
            // dataLoaded on the fragment.
            webView?.post {
                if (!errorShown) {
                    hideToolbar()
                    this@VkUiFragment.dataLoaded()
                }
            }
        }

        // Parameters:
        //          text - Текст объявления.
        //          status - Статус.
        //          Возможные значения: success , error .
        @JavascriptInterface
        fun VKWebAppClose(data: String) {
            // Runs on the bridge thread without posting. Invalid JSON throws JSONException.
            // optString returns "" for a missing key, so the toast appears only for non-empty
            // text. "success" gives RESULT_OK and any other status gives RESULT_CANCELED, returned
            // with the activity's own intent. The activity then finishes without a transition
            // animation.
            if (errorShown) return
            val jsonData = JSONObject(data)

            jsonData.optString("text")?.let {
                if (it.isNotEmpty()) {
                    ToastUtils.showToast(it)
                }
            }
            activity.setResult(
                    when (jsonData.optString("status")) {
                        SUCCESS_STATUS -> Activity.RESULT_OK
                        ERROR_STATUS -> Activity.RESULT_CANCELED
                        else -> Activity.RESULT_CANCELED

                    }, activity.intent)
            activity.finish()
            activity.overridePendingTransition(0, 0)
        }

        // Parameters:
        //          style - Тип алерта.
        //          Возможные значения: alert, actionSheet .
        //          title - Опционально.
        //          Заголовок.
        //          message - Опционально.
        //          Содержимое.
        //          actions - Опционально.
        //          example {                "action": "ok",                "title": "\u041a\u0440\u0430\u0441\u0430\u0432\u0430!",                "handler": {                    "type": ".. uuid ..",                    "data": {}                }            }
        //          Действия, которые выполнятся при нажатии на кнопки в алерте.
        @JavascriptInterface
        fun VKWebAppAlert(data: String) {
            // Parsing happens inside the posted block. Styles other than "alert" and "actionSheet"
            // are ignored.
            webView?.post {
                val jsonData = JSONObject(data)
                when (jsonData.optString("style")) {
                    "alert" -> showAlertDialog(jsonData)
                    "actionSheet" -> showActionSheet(jsonData)
                }
            }

        }

        @JavascriptInterface
        fun VKWebAppViewUpdateNavigationState(data: String) {
            // A missing "can_back" or "can_forward" key reads as false. This has an effect only
            // when navigationHelper exists.
            val jsonData = JSONObject(data)
            navigationHelper?.setInterceptors(jsonData.optBoolean("can_back"), jsonData.optBoolean("can_forward"))
        }
    }


}
