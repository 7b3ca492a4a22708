/*
 * Shows a friend-recommendations screen: a fixed header of search, location, QR, optional
 * invite-link and import rows, followed by recommendation rows fetched from the server 20 at a
 * time. The Paginator gets its observables from loadFirstPage and loadNext, and onNewData pushes
 * each page into the shared RecommendationsAdapter, rebuilding the header when a first page
 * arrives. While the fragment is resumed, users reported by FriendsLocationTracker go into the
 * same adapter. Imports from Google, Facebook, Twitter and OK start login flows whose results all
 * come back through onActivityResult, which picks the handler by request code or SDK state and
 * then opens FriendsImportFragment with the token it got.
 */
package com.vk.friends.recommendations

import android.accounts.Account
import android.accounts.AccountManager
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.GoogleAuthException
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException
import com.google.android.gms.auth.UserRecoverableAuthException
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GooglePlayServicesUtil
import com.twitter.sdk.android.core.Callback
import com.twitter.sdk.android.core.DefaultLogger
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.Twitter
import com.twitter.sdk.android.core.TwitterAuthConfig
import com.twitter.sdk.android.core.TwitterConfig
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.vk.api.friends.FriendsGetRecommendations
import com.vk.api.friends.FriendsMarkRecommendationsViewedRequest
import com.vk.common.fragment.BaseFragment
import com.vk.extensions.applyWidePadding
import com.vk.extensions.find
import com.vk.extensions.isNotNullOrEmpty
import com.vk.extensions.setBackNavigation
import com.vk.extensions.setScrollToTopOnClick
import com.vk.extensions.subscribeSafely
import com.vk.extensions.withProgressDefault
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.navigation.FragmentLauncher
import com.vk.profile.base.BaseProfileFragment
import com.vk.stats.AppUseTime
import com.vk.stats.StatsSectionNames
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import me.brasavel.appkit.views.DividerItemDecoration
import org.json.JSONObject
import ru.ok.android.sdk.Odnoklassniki
import ru.ok.android.sdk.OkListener
import ru.ok.android.sdk.util.OkAuthType
import sova.x.Counters
import sova.x.CountersLoader
import sova.x.R
import sova.x.RequestUserProfile
import sova.x.UserProfile
import sova.x.VKApplication
import sova.x.ViewUtils
import sova.x.api.friends.FriendsAdd
import sova.x.api.friends.FriendsDelete
import sova.x.auth.AuthSession
import sova.x.data.VKFromList
import sova.x.callbacks.AcceptListener
import sova.x.callbacks.ItemClickListener
import sova.app.utils.L
import java.io.IOException

class FriendsRecommendationsFragment : BaseFragment(), FriendsLocationTracker.FriendsListener, Paginator.PaginationCallbacks<VKFromList<Item>> {

    /**
     * Created in onCreate. It is shown before a Google token fetch and dismissed when that fetch
     * ends or the consent screen is not accepted.
     */
    private lateinit var progress: ProgressDialog
    /**
     * Non-null only while a Facebook login is running. onActivityResult hands it every result
     * except the Google auth code before trying the other SDKs, and each Facebook callback sets it
     * back to null.
     */
    private var callbackManager: CallbackManager? = null
    /**
     * Held only between onCreateView and onDestroyView, so that onConfigurationChanged can
     * re-apply the wide padding while a view exists.
     */
    private var paginatedView: RecyclerPaginatedView? = null

    /**
     * Static header rows chosen once in init. onNewData adds them again each time the list is
     * reset to a first page.
     */
    private val items: List<Item>
    private val profileOpenListener: ItemClickListener<UserProfile>
    private val importRequestListener: AcceptListener<RequestUserProfile, Boolean>
    /**
     * Built on first use, which also initialises the Twitter SDK with this session's key and
     * secret. onActivityResult reads its requestCode, so a result reaching that branch also
     * triggers this initialisation.
     */
    private val twitterAuthClient: TwitterAuthClient by lazy {
        Twitter.initialize(TwitterConfig.Builder(VKApplication.appContext)
                .logger(DefaultLogger(Log.DEBUG))
                .twitterAuthConfig(TwitterAuthConfig(AuthSession.get().twitterKey, AuthSession.get().twitterSecret))
                .build())
        TwitterAuthClient()
    }

    init {
        // With a non-empty invite link, an invite row carrying the link sits between the QR row
        // and the spacer (7 rows). Otherwise the header is the same 6 rows without it.
        val inviteLink = AuthSession.get().inviteLink
        if (!inviteLink.isNullOrEmpty()) {
            this.items = listOf(RecommendationIconHolder.createSearchItem(),
                    RecommendationIconHolder.createLocationItem(),
                    RecommendationIconHolder.createQrItem(),
                    Item(Item.Type.ICON_TEXT, RecommendationIconHolder.inviteLinkId(), R.drawable.ic_linked_24,
                            R.string.friends_recommendations_invete_by_link, null, 0, inviteLink),
                    Item(Item.Type.SPACE),
                    Item(Item.Type.TITLE, 0, 0, R.string.friends_recommendations_title_import),
                    Item(Item.Type.IMPORTS),
            )
        } else {
            this.items = listOf(RecommendationIconHolder.createSearchItem(),
                    RecommendationIconHolder.createLocationItem(),
                    RecommendationIconHolder.createQrItem(),
                    Item(Item.Type.SPACE),
                    Item(Item.Type.TITLE, 0, 0, R.string.friends_recommendations_title_import),
                    Item(Item.Type.IMPORTS),
            )
        }

        this.profileOpenListener = ItemClickListener<UserProfile> { profile -> BaseProfileFragment.ProfileArgs(profile.uid).setRef(StatsSectionNames.friendsSearch).open(activity) }
        // The accepted flag is asserted non-null, so the callback must always supply it.
        this.importRequestListener = AcceptListener<RequestUserProfile, Boolean> { request, accepted, _ -> toggleFriendship(request, accepted!!) }
    }

    /**
     * Created on first access with the header rows already added. The first access can come from
     * onCreateView or from a location callback.
     */
    private val adapter: RecommendationsAdapter by lazy {
        RecommendationsAdapter(this, profileOpenListener, importRequestListener).apply {
            addItems(this@FriendsRecommendationsFragment.items)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // pickGoogleAccount and onActivityResult use this dialog, so neither may run before
        // onCreate.
        progress = ProgressDialog(activity)
    }

    override fun onResume() {
        super.onResume()
        AppUseTime.openSection(AppUseTime.Section.friends_search)
        // Nearby users arrive only while the fragment is resumed; onPause removes this listener
        // again.
        FriendsLocationTracker.addListener(this)
    }

    override fun onPause() {
        AppUseTime.closeSection(AppUseTime.Section.friends_search)
        FriendsLocationTracker.removeListener(this)
        super.onPause()
    }


    override fun onFriendsLoaded(friendsList: List<RequestUserProfile>) {
        adapter.setUsers(friendsList)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        paginatedView?.let { it.applyWidePadding() }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        paginatedView = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_base_fragment,
                container,
                false)

        val toolbar = view.find<Toolbar>(R.id.toolbar)
        toolbar?.setTitle(R.string.friends_recommendations_title)
        toolbar?.setBackNavigation(this) {
            activity?.onBackPressed()
        }

        // The flag is set by HideToolbarBuilder.withHiddenToolbar; when it is missing, the toolbar
        // stays visible.
        if (arguments.getBoolean(HideToolbarBuilder.HIDE_TOOLBAR_KEY, false) == true) {
            toolbar?.visibility = View.GONE
        }

        val recyclerPaginatedView = view.find<RecyclerPaginatedView>(R.id.rpb_list)
        recyclerPaginatedView.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR)
                .build()
        recyclerPaginatedView.adapter = adapter
        recyclerPaginatedView.applyWidePadding()
        val list = recyclerPaginatedView.recyclerView
        // Draws dividers only under recommendation rows whose span size is not 4. Positions
        // outside the adapter give a null item and therefore no divider.
        list?.addItemDecoration(DividerItemDecoration.create(activity).setItemFilter(object : DividerItemDecoration.DividerFilter {
            override fun shouldShowDivider(position: Int): Boolean {
                val item = if ((position < adapter.size) && (position >= 0))
                    adapter.getItem(position)
                else
                    null
                return item?.type == Item.Type.REQUEST && adapter.getSpanSize(position) != 4
            }
        }))
        toolbar?.setScrollToTopOnClick(recyclerPaginatedView.recyclerView)
        // Binds the paginator to the list view, with this fragment supplying the page loads and
        // the onNewData handling.
        Paginator.builder(this).buildAndBind(recyclerPaginatedView)
        paginatedView = recyclerPaginatedView

        return view
    }

    override fun loadFirstPage(paginator: Paginator, fromCache: Boolean): Observable<VKFromList<Item>> {
        // The first page is the same request as any later one, made with no search query.
        return loadNext(null, paginator)
    }

    override fun onNewData(observable: Observable<VKFromList<Item>>?, isFirstPage: Boolean, paginator: Paginator?) {
        // Errors are only logged, and the subscription is disposed together with the fragment.
        observable?.subscribe({ friendRequestProfileVKFromList ->
            // The first page replaces the list, keeping the static header items
            if (paginator?.nextFrom.isNullOrEmpty() || paginator?.nextFrom == "0") {
                onRecommendationsReset()
                adapter.clear()
                adapter.addItems(items)
            }
            // Stores this page's cursor in the paginator for the next request, before the rows are
            // appended.
            paginator?.setNextFrom(friendRequestProfileVKFromList.nextFrom)
            adapter.addItems(friendRequestProfileVKFromList)
        }, { e -> L.d(e) })?.let { disposeOnDestroy(it) }
    }

    override fun loadNext(q: String?, paginator: Paginator?): Observable<VKFromList<Item>> {
        // Asks for 20 recommendations with need_new set to 1 and turns them into adapter rows,
        // keeping the server's nextFrom on the result.
        return FriendsGetRecommendations(q, 20).apply { addParam("need_new", 1) }.toObservable().map { list ->
            val items = VKFromList<Item>(list.nextFrom)

            // first stays true only while the leading run of new recommendations is being added.
            // When the first old one appears, a single old-section title is inserted before it.
            var first = true
            // Section titles are added only for an unfiltered, non-empty page. Example: isNew
            // flags [true, true, false, true] give a new title with count 2, two rows, an old
            // title, then the last two rows. A page that starts with an old item gets only the old
            // title at the top.
            if (q.isNullOrEmpty() && !list.isEmpty()) {
                if (list.first().isNew) {
                    var newItems = 0
                    // Counts only the leading run of new items; the loop stops at the first old
                    // one.
                    for (request in list) {
                        if (request.isNew) {
                            newItems++
                        }
                        if (!request.isNew) {
                            break
                        }
                    }
                    items.add(Item(Item.Type.TITLE, 0, 0, R.string.friends_recommendations_title_new, null, newItems))
                } else {
                    items.add(Item(Item.Type.TITLE, 0, 0, R.string.friends_recommendations_title_old))
                    first = false
                }
            } else {
                // With a query or an empty page, no titles are added, only request rows.
                first = false
            }

            for (request in list) {
                if (first && !request.isNew) {
                    items.add(Item(Item.Type.TITLE, 0, 0, R.string.friends_recommendations_title_old))
                    first = false
                }
                items.add(Item(Item.Type.REQUEST, 0, 0, 0, request))
            }

            items
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_CODE_GOOGLE_AUTH -> {
                if (resultCode == Activity.RESULT_OK) {
                    // getGoogleToken stored this account in the fragment arguments before
                    // launching the consent screen. Once consent is given, the token fetch is
                    // repeated with it.
                    val account: Account = arguments!!.getParcelable(GMAIL_ACCOUNT)
                    importGoogleContacts(account, this, activity)
                } else {
                    // If consent is declined or cancelled, the import ends and only the progress
                    // dialog is hidden.
                    ViewUtils.dismissDialog(progress)
                }
                // Google auth results are handled here only and never reach the SDK branches
                // below.
                return
            }
        }
        // The order of checks matters: an active Facebook login takes any remaining result first,
        // then OK OAuth results, then OK viral results, then Twitter's request code, and anything
        // else goes to the base class.
        if (callbackManager != null) {
            callbackManager?.onActivityResult(requestCode, resultCode, data)
        } else if (Odnoklassniki.hasInstance() && Odnoklassniki.instance.isActivityRequestOAuth(requestCode)) {
            Odnoklassniki.instance.onAuthActivityResult(requestCode, resultCode, data, object : OkListener {
                override fun onSuccess(json: JSONObject) {
                    val s = json.optString("access_token")
                    if (s != null) {
                        // The access_token from the OK auth result is passed to the OK import
                        // screen.
                        FriendsImportFragment.FriendsImportBuilder(R.string.friends_recommendations_ok, FriendsImportFragment.ImportType.OK).withToken(s).open(activity)
                    }
                }

                override fun onError(error: String?) {
                    // The toast is skipped once the fragment is no longer attached to an activity.
                    val activity = activity ?: return
                    Toast.makeText(activity, getString(R.string.error) + ": " + error, Toast.LENGTH_LONG).show()
                }
            })
        } else if (Odnoklassniki.hasInstance() && Odnoklassniki.instance.isActivityRequestViral(requestCode)) {
            Odnoklassniki.instance.onActivityResultResult(requestCode, resultCode, data, object : OkListener {
                override fun onSuccess(json: JSONObject) {
                    val activity = this@FriendsRecommendationsFragment.activity ?: return
                    Toast.makeText(activity, json.toString(), Toast.LENGTH_LONG).show()
                }

                override fun onError(error: String?) {
                    val activity = activity ?: return
                    Toast.makeText(activity, getString(R.string.error) + ": " + error, Toast.LENGTH_LONG).show()
                }
            })
        } else if (requestCode == twitterAuthClient.requestCode) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    fun startOkLogin() {
        // Creates the OK SDK instance that onActivityResult later checks through hasInstance.
        // Authorization goes through dirtyHackActivity so its result comes back to this fragment.
        Odnoklassniki.createInstance(activity, "YOUR_OK_APP_ID", "YOUR_OK_APP_KEY")
        Odnoklassniki.instance.requestAuthorization(dirtyHackActivity,
                "com.example.client://ok-oauth.example",
                OkAuthType.ANY,
                "VALUABLE_ACCESS",
                "LONG_ACCESS_TOKEN")
    }

    fun startTwitterLogin() {
        // Authorizing through dirtyHackActivity lands the SDK's startActivityForResult on this
        // fragment, so the result reaches twitterAuthClient through onActivityResult.
        twitterAuthClient.authorize(dirtyHackActivity, object : Callback<TwitterSession>() {
            override fun failure(e: TwitterException) {
                ViewUtils.postToMain({ Toast.makeText(activity, R.string.err_text, Toast.LENGTH_SHORT).show() })
            }

            override fun success(result: Result<TwitterSession>) {
                FriendsImportFragment.FriendsImportBuilder(R.string.friends_recommendations_twitter, FriendsImportFragment.ImportType.TWITTER)
                        .withTwitterSession(result.data)
                        .open(activity)
            }
        })
    }

    fun pickGoogleAccount() {
        // With no Google accounts, an error dialog is shown. If Play services are unavailable, the
        // store page opens. One account imports at once, and several accounts let the user pick
        // one.
        val accounts = AccountManager.get(activity).getAccountsByType("com.google")
        if (accounts.size == 0) {
            AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(R.string.no_google_accounts).setPositiveButton(R.string.ok, null).show()
        } else {
            if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.gms")))
            } else if (accounts.size == 1) {
                progress.show()
                importGoogleContacts(accounts[0], this, activity)
            } else {
                AlertDialog.Builder(activity)
                        .setTitle(R.string.import_gmail_select_account)
                        .setItems(accounts.map { it.name }.toTypedArray(), { dialog, which ->
                            progress.show()
                            importGoogleContacts(accounts[which], this, activity)
                        })
                        .show()
            }
        }
    }

    private fun importGoogleContacts(account: Account, fragment: BaseFragment, activity: Activity) {
        // GoogleAuthUtil.getToken blocks, so it runs on an IO thread, and the outcome is handled
        // on the main thread.
        Observable.fromCallable { getGoogleToken(account, fragment, activity) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ token ->
                    if (token.isNotNullOrEmpty()) {
                        FriendsImportFragment.FriendsImportBuilder(R.string.friends_recommendations_gmail, FriendsImportFragment.ImportType.GOOGLE)
                                .withTokenAndAccountName(token!!, account.name)
                                .open(activity)
                    }
                    // The dialog is dismissed whether or not the import screen opened.
                    ViewUtils.dismissDialog(progress)
                }, {
                    ViewUtils.postToMain({ Toast.makeText(activity, R.string.err_text, Toast.LENGTH_SHORT).show() })
                    ViewUtils.dismissDialog(progress)
                })
    }

    fun startFacebookLogin() {
        if (!FacebookSdk.isInitialized()) {
            // The Facebook SDK is initialised on the first login only.
            FacebookSdk.sdkInitialize(activity.applicationContext)
        }
        // A fresh callback manager makes onActivityResult route results to Facebook until one of
        // the callbacks below clears it.
        callbackManager = CallbackManager.Factory.create()
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult) {
                // It is cleared on success, cancel and error so that later activity results fall
                // through to the other branches.
                callbackManager = null
                if (loginResult.accessToken != null) {
                    FriendsImportFragment.FriendsImportBuilder(R.string.friends_recommendations_fb, FriendsImportFragment.ImportType.FACEBOOK)
                            .withAccessToken(loginResult.accessToken)
                            .open(activity)
                }
            }

            override fun onCancel() {
                callbackManager = null
            }

            override fun onError(exception: FacebookException) {
                callbackManager = null
                Toast.makeText(activity, R.string.error, Toast.LENGTH_LONG).show()
            }
        })
        // Login starts through dirtyHackActivity so the Facebook login activity's result comes
        // back to this fragment.
        LoginManager.getInstance().logInWithReadPermissions(dirtyHackActivity, listOf("email", "user_birthday"))
    }

    private fun onRecommendationsReset() {
        // Marks recommendations as viewed only when the menu notifications badge is non-zero. On
        // success it sets the friends recommendation counter to 0 and reloads all counters.
        if (Counters.getMenuNotificationsBadge() != 0) {
            FriendsMarkRecommendationsViewedRequest().toObservable()
                    .subscribe({ Counters.setFriendsRecommendations(0); CountersLoader.loadCounters() }, { e -> L.d(e) })
        }
    }

    private fun toggleFriendship(profile: RequestUserProfile, accept: Boolean) {
        // An accept sends a friend add and a reject sends a delete, both tagged with the
        // friends-search referrer.
        val action = if (accept) {
            FriendsAdd(profile.uid, null).setRef(StatsSectionNames.friendsSearch)
        } else {
            FriendsDelete(profile.uid).setRef(StatsSectionNames.friendsSearch)
        }
        action.toObservable().withProgressDefault(activity)
                .subscribe({ result ->
                    if (result != 0) {
                        profile.accepted = accept
                    }
                    val items = adapter.items
                    // The row is found by equality of its profile; if nothing matches, nothing is
                    // refreshed.
                    val needUpdate = items.firstOrNull { it.profile == profile } ?: return@subscribe
                    // Replaces the row with itself so that it shows the changed accepted flag.
                    adapter.replaceItem(needUpdate, needUpdate)
                }, { e -> L.d(e) })
    }

    /**
     * Launcher for this fragment. withHiddenToolbar sets the flag that onCreateView reads to hide
     * the toolbar.
     */
    class HideToolbarBuilder : FragmentLauncher(FriendsRecommendationsFragment::class.java) {

        fun withHiddenToolbar(): HideToolbarBuilder {
            args.putBoolean(HIDE_TOOLBAR_KEY, true)
            return this
        }

        companion object {
            val HIDE_TOOLBAR_KEY = "hide_toolbar"
        }
    }

    companion object {

        private const val REQUEST_CODE_RECOVERABLE = 102
        private val GMAIL_ACCOUNT = "GMAIL_ACCOUNT"
        /**
         * Request code for the Google consent screen, which onActivityResult handles before any
         * SDK branch.
         */
        private val REQUEST_CODE_GOOGLE_AUTH = 103

        /**
         * Runs on the IO thread. It returns the token, or an empty string after launching the
         * consent screen, or null on unrecoverable auth or I/O errors. A Play services
         * availability error hits the empty catch and also ends with the null token.
         */
        private fun getGoogleToken(account: Account, fragment: BaseFragment, activity: Activity): String? {
            var token: String? = null
            try {
                token = GoogleAuthUtil.getToken(activity, account.name, "oauth2:https://www.google.com/m8/feeds", Bundle())
            } catch (e: GooglePlayServicesAvailabilityException) {
            } catch (e: UserRecoverableAuthException) {
                L.d("app", e)
                val intent = e.intent
                // The account is saved so onActivityResult can retry with it, which requires the
                // fragment to have an arguments bundle.
                fragment.arguments.putParcelable(GMAIL_ACCOUNT, account)
                fragment.startActivityForResult(intent, REQUEST_CODE_GOOGLE_AUTH)
                return ""
            } catch (e: GoogleAuthException) {
                L.e("app", "Unrecoverable authentication exception: " + e.message, e)
                return null
            } catch (e: IOException) {
                L.w("app", "transient error encountered: " + e.message)
                return null
            }
            return token
        }
    }

    // Routes the login SDKs' activity starts and results through this fragment.
    private val dirtyHackActivity: Activity by lazy {
        // Only these four calls are redirected. The package manager, package name and application
        // context come from the host activity, so this object must only be used while the fragment
        // is attached.
        object : Activity() {

            override fun startActivityForResult(intent: Intent, requestCode: Int) {
                this@FriendsRecommendationsFragment.startActivityForResult(intent, requestCode)
            }

            override fun getPackageManager(): PackageManager {
                return this@FriendsRecommendationsFragment.activity.packageManager
            }

            override fun getPackageName(): String {
                return this@FriendsRecommendationsFragment.activity.packageName
            }

            override fun getApplicationContext(): Context {
                return this@FriendsRecommendationsFragment.activity.applicationContext
            }
        }
    }
}
