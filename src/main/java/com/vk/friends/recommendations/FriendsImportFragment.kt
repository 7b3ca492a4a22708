/*
 * Imports contacts from one of five sources (phone book, Google account, Facebook, Odnoklassniki,
 * Twitter), sends them to a ContactImporter request, and lists the returned profiles as friend
 * requests that can be searched and accepted. The builder writes the title, the import type
 * ordinal and any token or session into the arguments, and the rest of the class reads them back.
 * Loading starts at loadFirstPage, goes to loadNext, and then runs a fixed chain: a
 * source-specific Observable of Contacts, then ImportRequestMapper, then ResponseToItemsMapper.
 * onNewData feeds the result into the shared lazy adapter. Accepting or declining a row calls
 * sendFriendRequest, and FriendRequestConsumer then updates the profile and redraws its row.
 */
package com.vk.friends.recommendations

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.support.v7.widget.Toolbar
import android.telephony.TelephonyManager
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.google.gson.Gson
import com.twitter.sdk.android.core.TwitterSession
import com.vk.api.account.ContactImporter
import com.vk.api.friends.GmailGetContacts
import com.vk.common.fragment.BaseFragment
import com.vk.core.extensions.set
import com.vk.dto.Contact
import com.vk.extensions.applyWidePaddingWithDecoration
import com.vk.extensions.find
import com.vk.extensions.setBackNavigation
import com.vk.extensions.setScrollToTopOnClick
import com.vk.extensions.withProgressDefault
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.navigation.FragmentLauncher
import com.vk.navigation.NavigationArgs
import com.vk.profile.base.BaseProfileFragment
import com.vk.stats.AppUseTime
import com.vk.stats.StatsSectionNames
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import me.brasavel.appkit.views.DividerItemDecoration
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ru.ok.android.sdk.Odnoklassniki
import sova.x.R
import sova.x.RequestUserProfile
import sova.x.UserProfile
import sova.x.VKApplication
import sova.x.ViewUtils
import sova.api.APIException
import sova.x.api.friends.FriendsAdd
import sova.x.api.friends.FriendsDelete
import sova.x.data.VKFromList
import sova.x.callbacks.AcceptListener
import sova.x.callbacks.ItemClickListener
import sova.x.ui.ExpandableBarController
import sova.app.utils.L
import sova.app.utils.TwitterService
import sova.app.utils.TwitterServiceFactory
import java.util.ArrayList
import java.util.LinkedList
import java.util.concurrent.Callable

class FriendsImportFragment : BaseFragment(),
        Paginator.PaginationCallbacks<VKFromList<Item>> {
    companion object {
        private const val TOKEN_KEY = "token"

        private const val ACCOUNT_NAME_KEY = "account_name"

        private const val SESSION_KEY = "session"

        /**
         * Reads the device's own number as userId, falling back to an empty string if it is null
         * or anything throws. It then gathers mobile numbers grouped by raw contact id. Any
         * exception while querying still yields a "phone" Contacts, but with an empty list.
         */
        fun readContacts() : Contacts {
            var userId : String
            try {
                val telephonyManager = VKApplication.appContext?.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                userId = telephonyManager.line1Number ?: ""
            } catch (ignored: Exception) {
                userId = ""
            }
            try {
                val resolver = VKApplication.appContext.contentResolver
                val contacts = ArrayList<Contact>()
                val contacts_map = LongSparseArray<Contact>()

                // The projection order fixes the column indexes read below: 0 is the number, 1 is
                // the raw contact id and 2 is the display name.
                val phones_cursor = resolver.query(ContactsContract.Data.CONTENT_URI,
                        arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME),
                        ContactsContract.Data.MIMETYPE + "=? AND " + ContactsContract.CommonDataKinds.Phone.TYPE + "=?",
                        arrayOf(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE.toString()),
                        null)
                try {
                    if (phones_cursor != null && phones_cursor.count != 0) {
                        phones_cursor.moveToFirst()
                        do {
                            val rawId = phones_cursor.getLong(1)
                            // Rows are merged by raw contact id. For example, rows (7, "A", n1),
                            // (7, "A", n2) and (9, "B", n3) become A with [n1, n2] and B with
                            // [n3].
                            var contact: Contact? = contacts_map.get(rawId)
                            if (contact == null) {
                                contact = Contact(phones_cursor.getString(2), LinkedList<String>())
                                contacts_map[rawId] = contact
                            }
                            contact.values.add(phones_cursor.getString(0))
                        } while (phones_cursor.moveToNext())
                    } else {
                        L.d("cursor2.getCount = 0")
                    }
                } finally {
                    // Closing in finally releases the cursor even when reading a row throws.
                    phones_cursor?.close()
                }
                // Copies values in the sparse array's ascending key order. An empty map gives the
                // range 0..-1, which adds nothing.
                for (i in 0..contacts_map.size() - 1) {
                    contacts.add(contacts_map.valueAt(i))
                }
                // Of the sources built here, only the phone book passes true for enableOther.
                return Contacts("phone", userId, contacts, true)
            } catch (e: Exception) {
                L.d(e)
                return Contacts("phone", userId, ArrayList<Contact>(), true)
            }
        }

        /**
         * Picks FriendsAdd or FriendsDelete from accept, tags the request with the fragment's
         * statName and shows the default progress on the fragment's activity. The result goes to
         * FriendRequestConsumer and errors go to FriendRequestErrorHandler.
         */
        fun sendFriendRequest(fragment: FriendsImportFragment, profile: RequestUserProfile, accept: Boolean) {
            (if (accept)
                FriendsAdd(profile.uid, null).setRef(fragment.statName)
            else
                FriendsDelete(profile.uid).setRef(fragment.statName)
                    ).toObservable()
                    .withProgressDefault(fragment.activity)
                    .subscribe(FriendRequestConsumer(fragment, profile, accept), FriendRequestErrorHandler(fragment))
        }
    }

    /**
     * Only the ordinal is stored in the arguments, and loadNext, statName and useTimeSection index
     * values() with it. Reordering these constants would therefore change which source an existing
     * set of arguments selects.
     */
    enum class ImportType { CONTACTS, GOOGLE, FACEBOOK, OK, TWITTER }

    /**
     * Title and type are always set. loadNext reads token and account name for GOOGLE, the
     * AccessToken for FACEBOOK and the session JSON for TWITTER, so the matching with-call has to
     * be made for those types.
     */
    class FriendsImportBuilder(titleId: Int, type: ImportType) : FragmentLauncher(FriendsImportFragment::class.java) {
        init {
            args.putInt(NavigationArgs.TITLE_KEY, titleId)
            args.putInt(NavigationArgs.TYPE_KEY, type.ordinal)
        }

        fun withTokenAndAccountName(token: String, accountName: String): FriendsImportBuilder {
            args.putString(TOKEN_KEY, token)
            args.putString(ACCOUNT_NAME_KEY, accountName)
            return this
        }

        fun withAccessToken(accessToken: AccessToken): FriendsImportBuilder {
            args.putParcelable(SESSION_KEY, accessToken)
            return this
        }

        fun withToken(token: String): FriendsImportBuilder {
            args.putString(TOKEN_KEY, token)
            return this
        }

        fun withTwitterSession(twitterSession: TwitterSession): FriendsImportBuilder {
            // The session is stored as a Gson JSON string, and TwitterContactsCallable parses it
            // back with Gson.fromJson.
            args.putString(SESSION_KEY, Gson().toJson(twitterSession).toString())
            return this
        }
    }

    /**
     * Input for ContactImporter. service is a source tag, and userId is the user's own id on that
     * source (a phone number, account name or service user id).
     */
    data class Contacts(val service: String, val userId: String, val contacts: List<Contact>, val enableOther: Boolean = false)

    /**
     * Opens the tapped profile. Request profiles also pass their requestInfo to the profile
     * screen.
     */
    private val profileClickListener = object : ItemClickListener<UserProfile> {
        override fun onItemClick(profile: UserProfile) {
            if (profile is RequestUserProfile) {
                BaseProfileFragment.ProfileArgs(profile.uid, profile.requestInfo).setRef(statName).open(activity)
            } else {
                BaseProfileFragment.ProfileArgs(profile.uid).setRef(statName).open(activity)
            }
        }
    }

    /**
     * Profiles that need an invite open an SMS composer addressed to their phone. If the profile's
     * invite text is null or empty, the string resource is used instead. All other profiles
     * forward accept to sendFriendRequest, so accept must be non-null on that path.
     */
    private val inviteListener = object : AcceptListener<RequestUserProfile, Boolean> {
        override fun onAccept(profile: RequestUserProfile, accept: Boolean?, position: Int) {
            if (profile.needsInvite) {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW).setData(Uri.parse("sms:"))
                            .putExtra("address", profile.phone)
                            .putExtra("sms_body", if (profile.inviteText.isNullOrEmpty()) VKApplication.appContext.getString(R.string.friends_recommendations_invite_message) else profile.inviteText))
                } catch (p: Exception) {
                    // A failure to start the SMS activity is only logged.
                    L.d(p)
                }

            } else {
                sendFriendRequest(this@FriendsImportFragment, profile, accept!!)
            }
        }
    }

    private var listView: RecyclerPaginatedView? = null
    private var searchHelper: ExpandableBarController? = null
    private var searchActive: Boolean = false

    /**
     * While the search bar is expanded, this collapses it and returns true to report the event as
     * handled. Otherwise it returns false.
     */
    override fun isChecked(): Boolean {
        if (searchActive && searchHelper != null) {
            searchHelper?.setExpanded(false)
            return true
        }
        return false
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Padding depends on the screen width, so it is applied again after a configuration
        // change.
        listView?.let { listView -> listView.applyWidePaddingWithDecoration(null) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The list is kept only for onConfigurationChanged, so the reference is dropped together
        // with the view.
        listView = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_base_fragment, container, false)

        val toolbar: Toolbar? = view.find(R.id.toolbar)
        toolbar?.setTitle(arguments.getInt(NavigationArgs.TITLE_KEY))
        toolbar?.setBackNavigation(this) { activity?.onBackPressed() }

        val recyclerPaginatedView: RecyclerPaginatedView = view.find(R.id.rpb_list)
        recyclerPaginatedView.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR).build()
        recyclerPaginatedView.setAdapter(adapter)
        recyclerPaginatedView.applyWidePaddingWithDecoration(null)
        recyclerPaginatedView.setSwipeRefreshEnabled(false)

        // A divider is drawn only under REQUEST items whose span size is not 4. Positions outside
        // the adapter's visible range get no divider.
        recyclerPaginatedView.recyclerView?.let { recyclerView ->
            recyclerView.addItemDecoration(DividerItemDecoration.create(activity).setItemFilter(object : DividerItemDecoration.DividerFilter {
                override fun shouldShowDivider(position: Int): Boolean {
                    val visibleCount: Int = adapter.size
                    val item: Item? =
                            if (position < visibleCount && position >= 0) {
                                adapter.getVisibleItem(position)
                            } else null
                    return item?.type == Item.Type.REQUEST && adapter.getSpanSize(position) != 4
                }
            }))
        }

        toolbar?.setScrollToTopOnClick(recyclerPaginatedView.recyclerView)

        // Registers this fragment's loadFirstPage, loadNext and onNewData as the list's pagination
        // callbacks.
        Paginator.builder(this).buildAndBind(recyclerPaginatedView)
        listView = recyclerPaginatedView

        // Each query change filters the adapter at once. Submitting and confirming do nothing
        // extra.
        searchHelper = ExpandableBarController(activity, object : ExpandableBarController.SearchQueryListener {
            override fun onQueryChanged(query: String) {
                adapter.setSearchQuery(query)
            }

            override fun onQuerySubmitted(query: String) {

            }

            override fun onQueryConfirmed(query: String) {

            }
        })
        searchHelper?.setVisibilityListener(object : ExpandableBarController.SearchVisibilityListener {
            override fun onVisibilityChanged(visible: Boolean) {
                searchActive = visible
                // Hiding the search bar clears the filter, so the full list comes back.
                if (!visible) {
                    adapter.setSearchQuery(null)
                }
            }
        })
        searchHelper?.createMenu(toolbar?.menu, activity.menuInflater)
        return view
    }

    /**
     * The adapter is created on first use and shared by the view setup, both listeners and
     * FriendRequestConsumer.
     */
    private val adapter by lazy { RecommendationsAdapter(this@FriendsImportFragment, profileClickListener, inviteListener) }
    /**
     * Maps the import type to a stats section name, which is also used as the request ref. Without
     * arguments it falls back to friendsSearch.
     */
    private val statName get() = if (arguments != null) {
        when (ImportType.values()[arguments!!.getInt(NavigationArgs.TYPE_KEY)]) {
            ImportType.CONTACTS -> StatsSectionNames.friendsImportAddressBook
            ImportType.GOOGLE -> StatsSectionNames.friendsImportGoogle
            ImportType.FACEBOOK -> StatsSectionNames.friendsImportFacebook
            ImportType.OK -> StatsSectionNames.friendsImportOdnoklassniki
            ImportType.TWITTER -> StatsSectionNames.friendsImportTwitter
        }
    } else StatsSectionNames.friendsSearch

    /**
     * Same mapping as statName, but for the app usage time section.
     */
    private val useTimeSection get() = if (arguments != null) {
        when (ImportType.values()[arguments!!.getInt(NavigationArgs.TYPE_KEY)]) {
            ImportType.CONTACTS -> AppUseTime.Section.friends_import_address_book
            ImportType.GOOGLE -> AppUseTime.Section.friends_import_google
            ImportType.FACEBOOK -> AppUseTime.Section.friends_import_facebook
            ImportType.OK -> AppUseTime.Section.friends_import_odnoklassniki
            ImportType.TWITTER -> AppUseTime.Section.friends_import_twitter
        }
    } else AppUseTime.Section.friends_search

    override fun onResume() {
        super.onResume()
        // Opens the section on resume and closes it in onPause, so each visible period is timed as
        // one span.
        AppUseTime.openSection(useTimeSection)
    }

    override fun onPause() {
        super.onPause()
        AppUseTime.closeSection(useTimeSection)
    }

    override fun loadFirstPage(paginator: Paginator?, fromStart: Boolean): Observable<VKFromList<Item>> {
        // The first page uses the same chain as later pages, with no query.
        return loadNext(null, paginator)
    }

    /**
     * If the paginator has no nextFrom yet, the adapter is cleared before adding, so a fresh load
     * replaces old rows instead of appending. The paginator then takes the list's nextFrom. The
     * subscription is disposed together with the fragment, and errors are only logged.
     */
    override fun onNewData(observable: Observable<VKFromList<Item>>?, fromStart: Boolean, paginator: Paginator?) {
        observable?.subscribe(Consumer { list ->
            if (paginator?.nextFrom.isNullOrEmpty()) adapter.clear()
            paginator?.setNextFrom(list.nextFrom)
            adapter.addItems(list)
        }, ErrorLogger)?.let { disposeOnDestroy(it) }
    }

    /**
     * Every branch produces Contacts. Callable-based sources run on the io scheduler, and GOOGLE
     * maps its fetched contact list through EmailContactsMapper. The result is then uploaded by
     * ImportRequestMapper and turned into rows by ResponseToItemsMapper.
     */
    override fun loadNext(query: String?, paginator: Paginator?): Observable<VKFromList<Item>> {
        return when (ImportType.values()[arguments.getInt(NavigationArgs.TYPE_KEY)]) {
            ImportType.CONTACTS -> Observable.fromCallable(ContactsCallable).subscribeOn(Schedulers.io())
            ImportType.GOOGLE -> GmailGetContacts(arguments.getString(TOKEN_KEY), arguments.getString(ACCOUNT_NAME_KEY)).toObservable().map(EmailContactsMapper(this))
            ImportType.FACEBOOK -> Observable.fromCallable(FacebookContactsCallable(this)).subscribeOn(Schedulers.io())
            ImportType.OK -> Observable.fromCallable(OdnoklassnikiContactsCallable).subscribeOn(Schedulers.io())
            ImportType.TWITTER -> Observable.fromCallable(TwitterContactsCallable(this)).subscribeOn(Schedulers.io())
        }.flatMap(ImportRequestMapper).map(ResponseToItemsMapper)
    }

    object ContactsCallable : Callable<Contacts> {
        override fun call(): Contacts {
            return readContacts()
        }
    }

    /**
     * executeAndWait blocks the io thread until FacebookGraphCallback has filled the list it was
     * given. userId comes from the same AccessToken stored by withAccessToken.
     */
    class FacebookContactsCallable(private val fragment: FriendsImportFragment) : Callable<Contacts> {
        override fun call(): Contacts {
            val userId: String
            @Suppress("UNCHECKED_CAST")
            val contacts: MutableList<Contact> = (arrayOf<List<Contact>>(ArrayList<Contact>()) as Array<MutableList<Contact>>)[0]
            val request = GraphRequest.newMyFriendsRequest(fragment.arguments.getParcelable<AccessToken>(SESSION_KEY), FacebookGraphCallback(fragment, arrayOf<MutableList<Contact>>(contacts)))
            request.executeAndWait()
            val accessToken = fragment.arguments.getParcelable<AccessToken>(SESSION_KEY)
            userId = accessToken.userId
            return Contacts("facebook", userId, contacts, false)
        }
    }

    /**
     * If the response has an error, the toast is posted to the UI thread and the list stays empty.
     * Otherwise each friend record becomes a Contact named by "name" whose only value is "id".
     */
    class FacebookGraphCallback(private val fragment: FriendsImportFragment, private val contacts: Array<MutableList<Contact>>) : GraphRequest.GraphJSONArrayCallback {
        override fun onCompleted(objects: JSONArray, response: GraphResponse) {
            if (response.error != null) {
                ViewUtils.runOnUiThread(ErrorToast(fragment))

            } else {

                try {
                    val count = objects.length()
                    for (i in 0..count - 1) {
                        val faceRecord = objects.getJSONObject(i)
                        contacts[0].add(Contact(faceRecord.getString("name"), mutableListOf(faceRecord.getString("id"))))
                    }

                } catch (ex: JSONException) {

                }

            }
        }
    }

    /**
     * Runs on the UI thread through ViewUtils.runOnUiThread.
     */
    class ErrorToast(private val fragment: FriendsImportFragment) : Runnable {
        override fun run() {
            Toast.makeText(fragment.activity, R.string.error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Fetches the current user's uid first, then the friend list. Each friend entry string is used
     * both as the contact name and as its single value.
     */
    object OdnoklassnikiContactsCallable : Callable<Contacts> {
        override fun call(): Contacts {
            val contacts = ArrayList<Contact>()
            val userId = Odnoklassniki.instance.request("users.getCurrentUser", emptyMap())
            val userIdJson = JSONObject(userId)
            val userIdStr = userIdJson.getString("uid")
            val contactsStr = Odnoklassniki.instance.request("friends.get", emptyMap())
            val contactsJson = JSONArray(contactsStr)
            val count = contactsJson.length()
            for (i in 0..count - 1) {
                val valueStr = contactsJson.getString(i)
                if (valueStr != null) {
                    contacts.add(Contact(valueStr, mutableListOf(valueStr)))
                }
            }
            return Contacts("odnoklassniki", userIdStr, contacts, false)
        }
    }

    /**
     * Rebuilds the session from its JSON, asks for up to 5000 friend ids, and then asks for
     * followers with whatever is left of that budget. For example, 1200 friends leave 3800
     * followers, and a null friends body leaves the full 5000. Friends are added before followers,
     * and each id serves as both the name and the value.
     */
    class TwitterContactsCallable(private val fragment: FriendsImportFragment) : Callable<Contacts> {
        override fun call(): Contacts {
            val userId: String
            val twitterSession = Gson().fromJson(fragment.arguments.getString(SESSION_KEY), TwitterSession::class.java)
            val contacts = ArrayList<Contact>()
            val twitterServiceFactory = TwitterServiceFactory(twitterSession)
            val friendsResponse = twitterServiceFactory.createService().friendsList(twitterSession.userId, 5000).execute().body()
            val followersResponse = twitterServiceFactory.createService().followersList(twitterSession.userId, 5000 - (friendsResponse?.ids?.size ?: 0)).execute().body()
            if (friendsResponse != null && friendsResponse.ids != null)
                for (id in friendsResponse.ids!!) {
                    contacts.add(Contact(id.toString(), mutableListOf(id.toString())))
                }
            if (followersResponse != null && followersResponse.ids != null)
                for (id in followersResponse.ids!!) {
                    contacts.add(Contact(id.toString(), mutableListOf(id.toString())))
                }
            userId = twitterSession.userId.toString()

            return Contacts("twitter", userId, contacts, false)
        }
    }

    object ErrorLogger : Consumer<Throwable> {
        override fun accept(p0: Throwable) {
            L.d(p0)
        }
    }

    /**
     * Used for GOOGLE. It tags the contacts "email", uses the account name as userId and leaves
     * enableOther at its default of false.
     */
    class EmailContactsMapper(private val fragment: FriendsImportFragment) : Function<List<Contact>, Contacts> {
        override fun apply(contacts: List<Contact>): Contacts {
            val accountName = fragment.arguments.getString(ACCOUNT_NAME_KEY)
            return Contacts("email", accountName, contacts)
        }
    }

    /**
     * ContactImporter takes its arguments in a different order from Contacts (service, contacts,
     * userId, enableOther), so keep the mapping explicit.
     */
    object ImportRequestMapper : Function<Contacts, Observable<ContactImporter.ContactImportResult>> {
        override fun apply(contacts: Contacts): Observable<ContactImporter.ContactImportResult> {
            val contactsImporter = ContactImporter(contacts.service, contacts.contacts, contacts.userId, contacts.enableOther)
            return contactsImporter.toObservable()
        }
    }

    /**
     * Direct requests come first as REQUEST rows. Only when others is non-empty does a TITLE
     * header follow, with the others after it. For example, 2 requests and 1 other give REQ, REQ,
     * TITLE, REQ, and 2 requests with no others give just REQ, REQ.
     */
    object ResponseToItemsMapper : Function<ContactImporter.ContactImportResult, VKFromList<Item>> {
        override fun apply(response: ContactImporter.ContactImportResult): VKFromList<Item> {
            val vkFromList = VKFromList<Item>(null)
            for (profile in response.requests) {
                vkFromList.add(Item(Item.Type.REQUEST, 0, 0, 0, profile))
            }
            if (!response.others.isEmpty()) {
                vkFromList.add(Item(Item.Type.TITLE, 0, 0, R.string.friends_recommendations_title_other))
                for (other in response.others) {
                    vkFromList.add(Item(Item.Type.REQUEST, 0, 0, 0, other))
                }
            }

            return vkFromList
        }
    }


    /**
     * A non-zero result stores the chosen accept state on the profile. Either way, the first
     * adapter item holding an equal profile is replaced with itself so its row redraws.
     */
    class FriendRequestConsumer(private val fragment: FriendsImportFragment, private val profile: RequestUserProfile, private val accept: Boolean) : Consumer<Int> {
        override fun accept(res: Int) {
            if (res != 0) {
                profile.accepted = accept
            }
            val items = fragment.adapter.items
            val item = items.firstOrNull { it.profile == profile }
            item?.let {
                fragment.adapter.replaceItem(item, item)
            }
        }
    }

    /**
     * Logs every error, and for API errors also shows the server's error response on the
     * fragment's activity.
     */
    class FriendRequestErrorHandler(private val fragment: FriendsImportFragment) : Consumer<Throwable> {
        override fun accept(p0: Throwable) {
            L.d(p0)
            if (p0 is APIException) {
                p0.errorResponse.show(fragment.activity)
            }
        }
    }
}
