/*
 * Shows the main navigation menu. onCreate builds a fixed section 0 of entries, then async loads
 * fill sections 1 (apps), 2 (games) and 3 (birthdays) through the consumer classes. MenuAdapter
 * keeps every row in one flat list and uses a section tracker to find each section's bounds. Each
 * row's position field acts as a flag set that MenuSpacingDecoration reads. MenuRouter maps menu
 * ids to counters, the new-badge rule and target screens, and most holder clicks go through it. A
 * receiver active from onResume to onPause redraws the rows when counters or profile data change.
 */
package com.vk.menu

import android.app.Fragment
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.annotation.StringRes
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v7.view.menu.MenuBuilder
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.vk.apps.AppsFragment
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.ContextUtils
import com.vk.core.util.Screen
import com.vk.discover.DiscoverFragment
import com.vk.extensions.DensityUtils
import com.vk.imageloader.view.VKImageView
import com.vk.imageloader.view.VKSnippetImageView
import com.vk.music.fragment.MusicFragment
import com.vk.music.utils.SmallPlayerController
import com.vk.navigation.BaseNavigator
import com.vk.navigation.NavigationArgs
import com.vk.navigation.NavigationMarker
import com.vk.navigation.NavigatorProvider
import com.vk.navigation.Reloadable
import com.vk.notifications.NotificationsContainerFragment
import com.vk.profile.base.BaseProfileFragment
import com.vk.stats.AppUseTime
import com.vk.webapp.HelpFragment
import com.vk.webapp.VkPayFragment
import com.vk.webapp.VkUiFragment
import com.vk.webapp.helpers.EmbeddedAppLauncher
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import sova.app.cache.Cache
import sova.app.fragments.messages.dialogs.DialogsFragment
import sova.ui.holder.BaseHolder
import sova.x.Counters
import sova.x.Density
import sova.x.GameCardActivity
import sova.x.R
import sova.x.UserProfile
import sova.x.auth.AuthSession
import sova.x.data.ApiApplication
import sova.x.data.StatsTracker
import sova.x.fragments.GamesFragment
import sova.x.fragments.NewsFragment
import sova.x.fragments.PhotosFragment
import com.vk.profile.ui.ProfileFragment
import sova.x.fragments.SettingsListFragment
import sova.x.fragments.documents.DocumentsViewFragment
import sova.x.fragments.fave.FaveFragment
import sova.x.fragments.friends.FriendsFragment
import sova.x.fragments.gifts.BirthdaysFragment
import sova.x.fragments.gifts.GiftsCatalogFragment
import sova.x.fragments.groups.GroupsFragment
import sova.x.fragments.lives.LivesPostListFragment
import sova.x.fragments.money.MoneyTransfersFragment
import sova.x.fragments.videos.VideosFragment
import sova.x.ui.recyclerview.ItemFlagsProvider

/**
 * reload only rebinds the existing rows; it does not refetch any section.
 */
class MenuFragment : BaseFragment(), NavigationMarker, Reloadable {
    companion object {
        @JvmField
        val helper = MenuRouter()

        /**
         * One day in milliseconds (86,400,000), the window in which the lives entry shows its new
         * badge.
         */
        val dayMillis = TimeUnit.DAYS.toMillis(1)

        /**
         * These static wrappers let Java callers reach the router's navigation, badge and counter
         * logic without a fragment instance.
         */
        @JvmStatic
        fun navigateTo(navigator: BaseNavigator, itemId: Int, groupChange: Boolean) {
            helper.navigateTo(navigator, itemId, groupChange)
        }

        @JvmStatic
        fun isNewBadge(itemId: Int): Boolean {
            return MenuRouter.isLivesNew(itemId)
        }

        @JvmStatic
        fun getCounter(itemId: Int): Int {
            return MenuRouter.getCounter(itemId)
        }
    }

    /**
     * Created in onCreate and reached by the consumer classes and MenuSpacingDecoration. The
     * consumers' ?. calls do nothing while it is null.
     */
    internal var adapter: MenuAdapter? = null
    /**
     * Set in onCreateView and cleared in onDestroyView, so the fragment keeps no reference to a
     * torn-down list.
     */
    private var recyclerView: RecyclerView? = null
    /**
     * Wraps the inflated layout with the small player view and is detached again in onDestroyView.
     */
    private val viewWrapper = SmallPlayerController()

    /**
     * Any of the four actions registered in onResume causes a full redraw, unless the intent
     * carries out=true.
     */
    private val updatesReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A null intent, or one without the extra, still leads to a redraw.
            if (intent != null && intent.getBooleanExtra("out", false)) return
            updateAdapter()
        }
    }

    /**
     * Null when the hosting activity is not a NavigatorProvider; the click handlers that use it
     * then do nothing.
     */
    val navigator: BaseNavigator?
        get() {
            val activity = activity
            if (activity is NavigatorProvider) {
                return activity.getNavigator()
            }
            return null
        }

    /**
     * Rebinding every row is enough to show new counters, the new badge and profile data, because
     * holders read these at bind time rather than from MenuViewItem.
     */
    fun updateAdapter() {
        adapter?.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // Redraws on resume to pick up counter changes made while the receiver was unregistered.
        updateAdapter()
        val filter = IntentFilter()
        with(filter) {
            addAction("com.vkontakte.android.COUNTERS_UPDATED")
            addAction("com.vkontakte.android.FRIEND_REQUESTS_CHANGED")
            addAction("com.vkontakte.android.USER_PHOTO_CHANGED")
            addAction("com.vkontakte.android.USER_NAME_CHANGED")
        }

        // Passing a permission limits delivery to broadcasters holding it. Each registration here
        // is paired with the unregister in onPause.
        activity.registerReceiver(this.updatesReceiver, filter, "sova.x.permission.ACCESS_DATA", null)
        // Menu time is counted only while the fragment is visible; onHiddenChanged handles later
        // show and hide changes.
        if (!isHidden) {
            AppUseTime.openSection(AppUseTime.Section.menu)
        }
    }

    override fun onPause() {
        try {
            // unregisterReceiver throws when the receiver is not registered, so the exception is
            // swallowed.
            activity.unregisterReceiver(updatesReceiver)
        } catch (ignore: Exception) {
        }

        // Closes the section only if onResume or onHiddenChanged opened it, keeping open and close
        // calls paired.
        if (!isHidden) {
            AppUseTime.closeSection(AppUseTime.Section.menu)
        }
        super.onPause()
    }

    /**
     * Hiding or showing the fragment while it stays resumed opens or closes the menu time section
     * to match.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            AppUseTime.closeSection(AppUseTime.Section.menu)
        } else {
            AppUseTime.openSection(AppUseTime.Section.menu)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The installer name may be null, for example on sideloaded installs; only a name
        // containing amazon removes the games entry.
        val installer: String? = activity.packageManager.getInstallerPackageName(activity.packageName)
        val isAmazon = installer != null && installer.contains("amazon")

        val isTablet = Screen.isTablet(activity)
        // first element - profile
        val items = ArrayList<MenuViewItem>()
        // View type 0 with no bound object; ProfileHolder reads the user from AuthSession instead.
        val profileItem = MenuViewItem(0, R.id.menu_profile, null)
        profileItem.position = if (isTablet) 0 else 4
        items.add(profileItem)

        // The MenuBuilder serves only as a container to inflate extend_menu and read its items in
        // order.
        val menu = MenuBuilder(activity)
        activity.menuInflater.inflate(R.menu.extend_menu, menu)
        val size = menu.size()
        var hasApps = false
        for (i in 0 until size) {
            val mi = menu.getItem(i)
            // An entry is dropped when it is games on an Amazon install, when the session disables
            // its feature (lives, payments, apps), or when the resource marks it invisible.
            if (isAmazon && mi.itemId == R.id.menu_games) continue
            if (mi.itemId == R.id.menu_lives && !AuthSession.getCurrent().isLivesEnabled()) continue
            if (mi.itemId == R.id.menu_payments && !AuthSession.getCurrent().isMoneyTransfersEnabled()) continue
            if (mi.itemId == R.id.menu_vk_apps && !AuthSession.getCurrent().isVkAppsEnabled()) continue
            if (!mi.isVisible) continue
            // Type 1 rows carry the MenuItem itself, which MenuItemHolder reads for title, icon
            // and id.
            val item = MenuViewItem(1, mi.itemId, mi)
            item.position = 1
            items.add(item)

            // The apps entry is flagged 6 so it forms its own group with space on both sides.
            if (mi.itemId == R.id.menu_vk_apps) {
                item.position = 6
                hasApps = true
            }
        }

        // Group flags: the profile row ends its group (4), the first entry starts one (2) and the
        // last ordinary entry ends it (4). When apps is present, the row before it is used, which
        // relies on apps being the last kept entry. Example: profile, news, messages, apps gives
        // 4, 2, 4, 6. With only profile and one other entry and no apps, that entry's 2 is
        // overwritten to 4.
        if (items.size > 1) {
            items[0].position = 4
            items[1].position = 2

            if (hasApps) {
                items[items.size - 2].position = 4
            } else {
                items[items.size - 1].position = 4
            }
        } else if (items.size == 1) { // only profile
            // Flagged 6, though MenuSpacingDecoration adds no extra space to type 0 rows.
            items[0].position = 6
        }

        // These rows become section 0; the async sections are inserted after them.
        adapter = MenuAdapter(items)

        // BIRTHDAYS
        Observable.fromCallable(BirthdaysLoader)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(BirthdaysConsumer(this), BirthdaysErrorHandler)

        // GAMES
        GamesMenuCache.games
                .subscribe(GamesConsumer(this), GamesErrorHandler).disposeOnDestroy()
        // The games consumer subscribes before loadGames is called, and both disposables are
        // registered with disposeOnDestroy.
        GamesMenuCache.loadGames().disposeOnDestroy()

        // APPS
        if (AuthSession.getCurrent().isMenuAppsEnabled()) {
            // Runs only when the session enables menu apps; otherwise nothing here fills section
            // 1.
            MenuAppsCache.clearCache()
            MenuAppsCache.appsSubject
                    .subscribe(AppsListConsumer(this), AppsErrorHandler).disposeOnDestroy()
            MenuAppsCache.loadApps()
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.menu_fragment, container, false)
        // Views are looked up in wrappedView because it, not the raw layout, is the root returned
        // to the framework.
        val wrappedView = viewWrapper.createPlayerView(view)
        wrappedView.findViewById<Toolbar>(R.id.toolbar).apply {
            // Toolbar clicks are routed to onOptionsItemSelected, where only settings is handled.
            setOnMenuItemClickListener(object : Toolbar.OnMenuItemClickListener {
                override fun onMenuItemClick(item: MenuItem?): Boolean {
                    return onOptionsItemSelected(item)
                }
            })
            setNavigationIcon(R.drawable.ic_logo_36)
            // The toolbar menu is filled by calling onCreateOptionsMenu directly, which inflates
            // menu_fragment into it.
            onCreateOptionsMenu(menu, activity.menuInflater)
        }

        recyclerView = wrappedView.findViewById<RecyclerView>(R.id.recycle).apply {
            // Disabling split touches stops two rows from taking taps at the same time.
            setMotionEventSplittingEnabled(false)
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = this@MenuFragment.adapter
            // The adapter is also passed as the flags provider, and the decoration adds 8 dp of
            // spacing at group edges.
            addItemDecoration(MenuSpacingDecoration(spacing = DensityUtils.dpToPx(this@MenuFragment.resources, 8.0f), recyclerView = this, inflater = inflater, view = this, flagsProvider = this@MenuFragment.adapter, fragment = this@MenuFragment, isPhone = !Screen.isTablet(context)).apply {
                // The 2, 3, 0 and 3 dp paddings are converted to pixels for the current screen
                // density.
                this.setPaddings(DensityUtils.dpToPx(this@MenuFragment.resources, 2.0f), DensityUtils.dpToPx(this@MenuFragment.resources, 3.0f), 0, DensityUtils.dpToPx(this@MenuFragment.resources, 3.0f))
            })
        }

        return wrappedView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The adapter was created in onCreate and survives here, so a later onCreateView
        // reattaches the same rows without reloading them.
        recyclerView = null
        viewWrapper.detach()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        // Adds the toolbar actions from menu_fragment on top of whatever the superclass put in.
        inflater?.inflate(R.menu.menu_fragment, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            // Settings is the only toolbar action. It reports the event as handled even when no
            // navigator is available.
            R.id.menu_settings -> {
                navigator?.let {
                    helper.navigateTo(it, item!!.itemId, true)
                }
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun reload() {
        updateAdapter()
    }

    /**
     * Expands the app bar and jumps to the first row; both steps are skipped when there is no
     * view.
     */
    fun scrollToTop() {
        view?.findViewById<AppBarLayout>(R.id.app_bar_layout)?.setExpanded(true, true)
        recyclerView?.scrollToPosition(0)
    }

    /**
     * Has no state: counters and the badge rule live in the companion, and navigateTo turns a menu
     * id into a fragment class plus arguments.
     */
    class MenuRouter {
        companion object {
            /**
             * Any id not listed returns 0, and MenuItemHolder hides the counter for 0.
             */
            fun getCounter(itemId: Int): Int {
                return when (itemId) {
                    R.id.menu_feedback -> Counters.getMenuNotificationsBadge()
                    R.id.menu_friends -> Counters.getFriends()
                    R.id.menu_groups -> Counters.getGroups()
                    R.id.menu_messages -> Counters.getDialogs()
                    R.id.menu_photos -> Counters.getPhotos()
                    R.id.menu_videos -> Counters.getVideos()
                    R.id.menu_support -> Counters.getSupport()
                    R.id.menu_vk_pay -> Counters.getVkpay()
                    R.id.menu_games -> Counters.getAppRequests()
                    else -> 0
                }
            }

            fun isLivesNew(itemId: Int): Boolean {
                if (itemId != R.id.menu_lives) {
                    return false
                }
                val lastAppear = GamesMenuCache.getFirstAppearTime("lives")
                // Example: lives first seen five hours ago gives 18,000,000 ms, which is under
                // dayMillis, so the badge shows if the session enables it. A stored time of 0
                // always gives false.
                return (AuthSession.getCurrent().isLivesNewBadgeEnabled() && lastAppear != 0L
                        && (System.currentTimeMillis() - lastAppear) < dayMillis)
            }

            /**
             * Records the first click and a menu_click stats event, then returns the class
             * unchanged so each branch can assign it inline.
             */
            private fun logMenuClick(param: String, fragment: Class<out Fragment>): Class<out Fragment> {
                GamesMenuCache.markFirstClick(param)
                StatsTracker.event("user_action")
                        .put("action_type", "menu_click")
                        .put("action_param", param)
                        .commit()
                return fragment
            }
        }

        /**
         * Ids with no branch leave fragment null, so nothing opens. Documents, support, birthdays,
         * apps and vk_pay open without logMenuClick.
         */
        fun navigateTo(navigator: BaseNavigator, itemId: Int, groupChange: Boolean) {
            var fragment: Class<out Fragment>? = null
            // Each branch may add its arguments here; they travel with the class to openFragment,
            // and most branches leave the bundle empty.
            val args = Bundle()
            when (itemId) {
                R.id.menu_messages -> fragment = logMenuClick("messages", DialogsFragment::class.java)
                R.id.menu_groups -> fragment = logMenuClick("groups", GroupsFragment::class.java)
                R.id.menu_audios -> fragment = logMenuClick("audio", MusicFragment::class.java)
                R.id.menu_settings -> fragment = logMenuClick("settings", SettingsListFragment::class.java)
                R.id.menu_videos -> fragment = logMenuClick("videos", VideosFragment::class.java)
                R.id.menu_friends -> fragment = logMenuClick("friends", FriendsFragment::class.java)
                R.id.menu_photos -> {
                    args.putBoolean("show_friends_feed", false)
                    fragment = logMenuClick("photos", PhotosFragment::class.java)
                }
                R.id.menu_games -> fragment = logMenuClick("games", GamesFragment::class.java)
                R.id.menu_lives -> fragment = logMenuClick("lives", LivesPostListFragment::class.java)
                R.id.menu_newsfeed -> {
                    // NewsFragment is told whether news is already the current screen before it is
                    // opened again.
                    NewsFragment.setAlreadyShown(navigator.getCurrentFragment() is NewsFragment)
                    fragment = logMenuClick("news", NewsFragment::class.java)
                }
                R.id.menu_profile -> {
                    // Opens the signed-in user's own profile by uid.
                    args.putInt("id", AuthSession.getCurrent().getUid())
                    args.putBoolean(NavigationArgs.PROFILE_FLAG, false)
                    fragment = logMenuClick("profile", ProfileFragment::class.java)
                }
                R.id.menu_documents -> fragment = DocumentsViewFragment::class.java
                R.id.menu_feedback -> fragment = logMenuClick("feedback", NotificationsContainerFragment::class.java)
                R.id.menu_support -> {
                    args.putString(VkUiFragment.URL_ARG_KEY, HelpFragment.buildSupportUrl(null))
                    fragment = HelpFragment::class.java
                }
                R.id.menu_birthdays -> fragment = BirthdaysFragment::class.java
                R.id.menu_fave -> fragment = logMenuClick("fave", FaveFragment::class.java)
                R.id.menu_payments -> {
                    args.putBoolean("show_toolbar", true)
                    fragment = logMenuClick("p2p", MoneyTransfersFragment::class.java)
                }
                R.id.menu_vk_apps -> fragment = AppsFragment::class.java
                R.id.menu_search -> fragment = logMenuClick("discover", DiscoverFragment::class.java)
                R.id.menu_vk_pay -> {
                    args.putString(VkUiFragment.URL_ARG_KEY, "https://web-view.vkpay.io")
                    // Portrait orientation is requested together with the page URL.
                    args.putInt("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    fragment = VkPayFragment::class.java
                }
            }
            fragment?.let {
                navigator.openFragment(it, args, groupChange)
            }
        }
    }

    /**
     * Holds every row in one list split into numbered sections (0 menu, 1 apps, 2 games, 3
     * birthdays). The code reads sectionTracker.getValue(k) as the index just past section k to
     * find where a section starts and ends.
     */
    inner class MenuAdapter(val items: ArrayList<MenuViewItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(), ItemFlagsProvider {
        private val sectionTracker = SuffixCounter()

        init {
            // The rows passed to the constructor make up section 0.
            sectionTracker.addToSuffix(0, items.size)
        }

        /**
         * View types 0 to 8 match the first MenuViewItem argument used by onCreate and the
         * consumer classes; any other value throws.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            var holder: BaseHolder<MenuViewItem>? = null
            when (viewType) {
                0 -> holder = ProfileHolder(parent)
                1 -> holder = MenuItemHolder(parent)
                2 -> holder = GiftHolder(parent)
                3 -> holder = BirthdaysHolder(parent)
                4 -> holder = GameHolder(parent)
                5 -> holder = GamesHolder(parent)
                6 -> holder = AppHolder(parent)
                7 -> holder = AppsHolder(parent)
                8 -> holder = ServicesHolder(parent)
                else -> throw RuntimeException("Unknown type")
            }
            return holder!!
        }

        /**
         * The cast holds because every holder built in onCreateViewHolder is a BaseHolder of
         * MenuViewItem.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as BaseHolder<MenuViewItem>).setItem(items[position])
        }

        override fun getItemViewType(position: Int): Int {
            return items[position].itemViewType
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Returns the row's group flags (1, 2, 3, 4 or 6), not an adapter index.
         */
        override fun getItemFlags(position: Int): Int {
            return items[position].position
        }

        /**
         * Inserts right after sections 0 to index-1. Example: if the tracker reports 12 for
         * section 2 (twelve menu rows, empty apps and games), three birthday rows land at indices
         * 12 to 14.
         */
        fun addSection(index: Int, newItems: Collection<MenuViewItem>) {
            val startFrom = if (index == 0) {
                0
            } else {
                sectionTracker.getValue(index - 1)
            }

            // startFrom is computed from the tracker's values before addToSuffix updates them.
            items.addAll(startFrom, newItems)
            sectionTracker.addToSuffix(index, newItems.size)

            notifyItemRangeInserted(startFrom, newItems.size)
        }

        /**
         * Deletes rows from the section's start up to one less than the tracker value for index.
         * Removing at startFrom each time works because later rows shift down after every removal.
         */
        fun removeSection(index: Int) {
            val prevSize = items.size
            val startFrom = if (index == 0) {
                0
            } else {
                sectionTracker.getValue(index - 1)
            }
            val stopAt = sectionTracker.getValue(index) - 1
            // An empty section has startFrom greater than stopAt and removes nothing.
            if (startFrom <= stopAt) {
                for (i in startFrom..stopAt) {
                    items.removeAt(startFrom)
                }
            }

            // Runs even when no rows were removed, keeping the tracker in step with the list
            // before addSection refills the section.
            sectionTracker.subtractFromSuffix(index)

            // Notifies only when rows actually went away; the count is the drop in list size.
            if (items.size != prevSize) {
                notifyItemRangeRemoved(startFrom, prevSize - items.size)
            }
        }
    }

    /**
     * Open so ServicesHolder can reuse its views, layout and click wiring.
     */
    open inner class MenuItemHolder(parent: ViewGroup) : BaseHolder<MenuViewItem>(R.layout.menu_fragment_item, parent), View.OnClickListener {
        val titleView = itemView.findViewById<TextView>(R.id.title)
        val counterView = itemView.findViewById<TextView>(R.id.counter)
        val newBadgeView = itemView.findViewById<TextView>(R.id.newBadge)
        val iconView = itemView.findViewById<ImageView>(R.id.icon)

        init {
            itemView.setOnClickListener(this)
        }

        override fun bind(item: MenuViewItem) {
            itemView.id = item.itemId
            // Valid only for type 1 rows, whose bind object is a MenuItem. ServicesHolder
            // overrides bind because its bind object is a string resource id.
            val menuItem = item.bindObject as MenuItem

            titleView.text = menuItem.title
            iconView.setImageDrawable(menuItem.icon)

            val counter = MenuRouter.getCounter(menuItem.itemId)
            // A zero counter is hidden; any other value is shown through Density.formatCount.
            if (counter == 0) {
                counterView.visibility = View.GONE
            } else {
                counterView.visibility = View.VISIBLE
                counterView.text = Density.formatCount(counter.toLong())
            }

            // The color is set on every bind because recycled holders would otherwise keep the
            // vk_pay color on other rows.
            titleView.setTextColor(if (item.itemId == R.id.menu_vk_pay) {
                ContextCompat.getColor(activity, R.color.accent_blue)
            } else {
                ContextCompat.getColor(activity, R.color.dark_grey)
            });
            // The badge is re-evaluated on each bind, so it disappears after the one-day window
            // once the list is redrawn.
            newBadgeView.visibility = if (MenuRouter.isLivesNew(menuItem.itemId)) View.VISIBLE else View.GONE
        }

        /**
         * Navigates through the view's context when it is a NavigatorProvider, not through the
         * fragment's navigator property.
         */
        override fun onClick(v: View?) {
            val context = v?.context
            if (context is NavigatorProvider) {
                helper.navigateTo(context.getNavigator(), item.itemId, true)
            }
        }
    }

    /**
     * Header row with a fixed title. The row and its button share the subclass onClick, and bind
     * is empty because nothing depends on the item.
     */
    abstract inner class ExtraTitleHolder(parent: ViewGroup) : BaseHolder<MenuViewItem>(R.layout.menu_fragment_extra_title, parent), View.OnClickListener {

        @StringRes
        abstract protected fun getTitleRes(): Int

        private val buttonView: View
        private val titleView: TextView

        init {
            buttonView = itemView.findViewById(R.id.button)
            titleView = itemView.findViewById(R.id.title)

            itemView.setOnClickListener(this)
            buttonView.setOnClickListener(this)
            // Calling the abstract getTitleRes from init works only because each subclass returns
            // a constant and needs none of its own state.
            titleView.setText(getTitleRes())
        }

        override fun bind(item: MenuViewItem) {
        }
    }

    /**
     * Header of section 2; a click opens the full games screen through the router.
     */
    inner class GamesHolder(parent: ViewGroup) : ExtraTitleHolder(parent) {

        override fun getTitleRes(): Int {
            return R.string.htmlgame_htmlgames_title
        }

        override fun onClick(v: View) {
            val navigator = navigator
            navigator?.let {
                helper.navigateTo(it, R.id.menu_games, true)
            }
        }
    }

    /**
     * Header of section 3; a click opens the full birthdays screen through the router.
     */
    inner class BirthdaysHolder(parent: ViewGroup) : ExtraTitleHolder(parent) {
        override fun getTitleRes(): Int {
            return R.string.birthdays_title
        }

        override fun onClick(v: View) {
            val navigator = navigator
            navigator?.let {
                helper.navigateTo(it, R.id.menu_birthdays, true)
            }
        }
    }

    /**
     * Header of section 1 when apps exist; a click opens AppsFragment directly instead of going
     * through the router.
     */
    inner class AppsHolder(parent: ViewGroup) : ExtraTitleHolder(parent) {
        override fun getTitleRes(): Int {
            return R.string.menu_apps
        }

        override fun onClick(v: View) {
            AppsFragment.Builder().go(activity)
        }
    }

    /**
     * Birthday row bound to a Cache.BirthdayEntry from BirthdaysLoader.
     */
    inner class GiftHolder(parent: ViewGroup) : BaseHolder<MenuViewItem>(R.layout.menu_fragment_extra_item, parent), View.OnClickListener {
        private val photoView: VKImageView
        private val titleView: TextView
        private val subtitleView: TextView
        private val sendGiftButton: ImageButton

        init {
            photoView = itemView.findViewById<VKImageView>(R.id.photo)
            titleView = itemView.findViewById<TextView>(R.id.title)
            subtitleView = itemView.findViewById<TextView>(R.id.subtitle)
            sendGiftButton = itemView.findViewById(R.id.send_gift)

            itemView.setOnClickListener(this)
            sendGiftButton.setOnClickListener(this)
            sendGiftButton.drawable.setColorFilter(0xff_51_81_b8.toInt(), PorterDuff.Mode.SRC_IN)
        }

        /**
         * A null item or bind object leaves the recycled holder's previous contents in place.
         */
        override fun bind(item: MenuViewItem?) {
            val u = item?.bindObject as Cache.BirthdayEntry?
            u?.let {
                photoView.load(it.photo)
                titleView.text = it.fullName
                subtitleView.text = it.subtitle
                // The send-gift button appears only for today's birthdays; tomorrow's rows hide
                // it.
                sendGiftButton.visibility = if (it.isToday) View.VISIBLE else View.GONE
            }
        }

        /**
         * The send-gift button opens the gift catalog with source menu_birthday; a tap anywhere
         * else on the row opens the profile for the entry's uid.
         */
        override fun onClick(v: View?) {
            val user = item.bindObject as UserProfile
            when (v?.id) {
                R.id.send_gift -> GiftsCatalogFragment.open(activity, user, "menu_birthday")
                else -> {
                    BaseProfileFragment.ProfileArgs(user.uid).go(activity)
                }
            }
        }
    }

    /**
     * Profile row at the top of section 0.
     */
    inner class ProfileHolder(parent: ViewGroup) : BaseHolder<MenuViewItem>(R.layout.menu_fragment_profile, parent), View.OnClickListener {
        private val photoView: VKImageView
        private val titleView: TextView

        init {
            photoView = itemView.findViewById<VKImageView>(R.id.photo)
            titleView = itemView.findViewById<TextView>(R.id.title)
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            val navigator = navigator
            navigator?.let {
                helper.navigateTo(it, R.id.menu_profile, true)
            }
        }

        /**
         * Ignores the item and reads photo and name from the current session, so a redraw after
         * USER_PHOTO_CHANGED or USER_NAME_CHANGED shows the new values.
         */
        override fun bind(item: MenuViewItem?) {
            val user = AuthSession.getCurrent()
            photoView.load(user.getPhoto())
            titleView.text = user.getName()
        }
    }

    /**
     * Row for one app in section 1.
     */
    inner class AppHolder(parent: ViewGroup) : BaseHolder<MenuViewItem>(R.layout.menu_fragment_apps_item, parent), View.OnClickListener {
        private val iconView: VKSnippetImageView
        private val titleView: TextView

        init {
            iconView = itemView.findViewById(R.id.icon)
            titleView = itemView.findViewById(R.id.title)
            itemView.setOnClickListener(this)
            iconView.setType(4)
        }

        override fun bind(item: MenuViewItem?) {
            val app = item?.bindObject as ApiApplication?
            if (app != null) {
                // Loads the icon variant whose width is closest to 150; when none is found, null
                // is passed to load.
                iconView.load(app.icon.findClosestByWidth(150)?.url)
                titleView.text = app.title
            }
        }

        override fun onClick(v: View?) {
            val context = v?.context
            // Without a context the click does nothing.
            context ?: return

            val app = item?.bindObject as ApiApplication?
            if (app != null) {
                // The launch's disposable is registered with disposeOnDestroy.
                val disposable = EmbeddedAppLauncher.openEmbeddedApp(app, activity)
                disposable.disposeOnDestroy()
            }
        }
    }

    /**
     * Shown alone in section 1 when the app list is empty. Its color, icon and hidden counter and
     * badge are set once in init, because its bind never runs the parent's version.
     */
    inner class ServicesHolder(parent: ViewGroup) : MenuItemHolder(parent) {
        init {
            titleView.setTextColor(ContextCompat.getColor(activity, R.color.accent_blue))
            iconView.setImageDrawable(ContextUtils.getTintedDrawable(activity, R.drawable.ic_services_24, R.color.accent_blue))
            counterView.visibility = View.GONE
            newBadgeView.visibility = View.GONE
        }

        override fun bind(item: MenuViewItem) {
            // bindObject holds the string resource id that AppsListConsumer put there.
            titleView.setText(item.bindObject as Int)
        }

        override fun onClick(v: View?) {
            AppsFragment.Builder().go(activity)
        }
    }

    /**
     * Reuses the birthday row layout. The send-gift button shows a games icon and, like the rest
     * of the row, opens the game card.
     */
    inner class GameHolder(parent: ViewGroup) : BaseHolder<MenuViewItem>(R.layout.menu_fragment_extra_item, parent), View.OnClickListener {
        private val photoView: VKImageView
        private val titleView: TextView
        private val subtitleView: TextView
        private val sendGiftButton: ImageButton

        init {
            photoView = itemView.findViewById<VKImageView>(R.id.photo)
            titleView = itemView.findViewById<TextView>(R.id.title)
            subtitleView = itemView.findViewById<TextView>(R.id.subtitle)
            sendGiftButton = itemView.findViewById(R.id.send_gift)

            itemView.setOnClickListener(this)
            sendGiftButton.setOnClickListener(this)
            sendGiftButton.setImageResource(R.drawable.ic_games_24)
            sendGiftButton.drawable.setColorFilter(0xff_51_81_b8.toInt(), PorterDuff.Mode.SRC_IN)
        }

        override fun bind(item: MenuViewItem?) {
            // Icon, title and subtitle come from the ApiApplication; the subtitle is its
            // description.
            val app = item?.bindObject as ApiApplication?
            if (app != null) {
                this.photoView.load(app.icon.findClosestByWidth(150)?.url)
                this.titleView.text = app.title
                this.subtitleView.text = app.description
            }
        }

        override fun onClick(v: View?) {
            val context = v?.context
            context ?: return

            val app = item?.bindObject as ApiApplication?
            if (app != null) {
                // Opens the game card, passing "menu" for both of its string arguments.
                GameCardActivity.open(context, "menu", "menu", app)
            }
        }
    }
}
