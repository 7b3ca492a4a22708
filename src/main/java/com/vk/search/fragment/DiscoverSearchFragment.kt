/*
 * Runs a four-page discover search screen: a search field above tabs for all results, people,
 * communities and news, with each page a child fragment. Typed queries are debounced and pushed to
 * every live page through the pager adapter, which keeps its instantiated pages in an array.
 * Queries, tab requests and filter changes also arrive through intents and EventBus events. People
 * and community filters live in this fragment; pages and dialogs get copies, and the filters drive
 * the search field's filter buttons and back handling. Tab switches, resume and pause call
 * AppUseTime openSection and closeSection for the page's section.
 */
package com.vk.search.fragment

import android.app.Fragment
import android.app.FragmentManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v13.app.FragmentStatePagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import com.vk.common.fragment.BaseFragment
import com.vk.common.view.listeners.TabSelectedAdapter
import com.vk.core.util.KeyboardUtils
import com.vk.core.util.Screen
import com.vk.core.util.ToastUtils
import com.vk.core.view.AppBarShadowView
import com.vk.core.view.ModernSearchView
import com.vk.extensions.findViewByIdNoClick
import com.vk.navigation.FragmentLauncher
import com.vk.navigation.IntentHandler
import com.vk.rxbinding.EventBus
import com.vk.search.DiscoverSearchActivity
import com.vk.search.FadeDialog
import com.vk.search.GroupsSearchParams
import com.vk.search.PeopleSearchParams
import com.vk.search.SearchCallback
import com.vk.search.view.PeopleSearchView
import com.vk.search.view.SearchEvents
import com.vk.stats.AppUseTime
import io.reactivex.android.schedulers.AndroidSchedulers
import sova.app.utils.PickerResultParser
import sova.x.R
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

class DiscoverSearchFragment : BaseFragment(), IntentHandler {
    /**
     * Null when the fragment has no arguments and -1 when the arguments lack "tab"; only the first
     * resume reads it.
     */
    private var initialTab: Int? = null
    private var initialQuery: String? = null
    /**
     * Page whose AppUseTime section trackTabChange last opened; while it is null, trackTabChange
     * closes nothing before opening the new section.
     */
    private var lastTab: Int? = null
    private var pagerAdapter: PagesAdapter? = null
    private var viewPager: ViewPager? = null
    private var tabLayout: TabLayout? = null
    private var appBarShadow: AppBarShadowView? = null
    private var searchView: ModernSearchView? = null
    /**
     * The first resume applies the initial tab and query; later resumes only reopen the current
     * page's section.
     */
    private var firstResume = true
    /**
     * Filter state for the people page (position 1) and the communities page (position 2). Updates
     * come back as EventBus events and are written in with copyFrom, so the same objects are kept
     * for the fragment's lifetime.
     */
    private val peopleParams = PeopleSearchParams()
    private val groupsParams = GroupsSearchParams()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initialQuery = arguments?.getString("query")
        initialTab = arguments?.getInt("tab", -1)
    }

    override fun handleIntent(intent: Intent) {
        // Without resolved target args the intent is ignored. A query is applied only if present,
        // and a tab only if it is non-negative; the tab switch is animated.
        val extras = FragmentLauncher.resolveTarget(intent.extras)?.args ?: return
        extras.getString("query")?.let {
            searchView?.setQuery(it)
        }
        val tab = extras.getInt("tab", -1)
        if (tab >= 0) {
            viewPager?.setCurrentItem(tab, true)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.discover_search_view, container, false)

        val appBar: View = view.findViewByIdNoClick(R.id.app_bar_layout)
        // The layout listener holds only weak references, so it does not keep the app bar or
        // shadow alive, and it re-syncs the shadow on every layout pass.
        val appBarRef = WeakReference(appBar)
        val shadowView: AppBarShadowView = view.findViewByIdNoClick(R.id.shadow)
        val shadowRef = WeakReference(shadowView)
        appBar.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                shadowRef.get()?.syncWithView(appBarRef.get())
            }
        })
        KeyboardUtils.hideKeyboard(activity)

        viewPager = view.findViewByIdNoClick(R.id.viewpager)
        pagerAdapter = PagesAdapter(activity, childFragmentManager)
        // A limit of 4 with 4 pages keeps every page alive once created, so dispatchQuery and
        // refreshPage can reach all of them.
        viewPager?.offscreenPageLimit = 4
        viewPager?.adapter = pagerAdapter
        viewPager?.pageMargin = Screen.dp(10)
        viewPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                // Enables or disables the filter buttons for the new page and moves usage tracking
                // to it.
                updateSearchState(this@DiscoverSearchFragment, position)
                trackTabChange(this@DiscoverSearchFragment, position)

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            override fun onPageScrollStateChanged(state: Int) {

            }

        })
        tabLayout = view.findViewByIdNoClick(R.id.tabs)
        tabLayout?.setupWithViewPager(viewPager)
        tabLayout?.addOnTabSelectedListener(object : TabSelectedAdapter() {
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // Tapping the selected tab again asks that page to clear itself through onCleared.
                pagerAdapter?.refreshPage(tab?.position ?: -1)
            }
        })



        appBarShadow = view.findViewByIdNoClick(R.id.shadow)
        searchView = view.findViewByIdNoClick(R.id.search)
        // Drop the bottom padding of the search view and shrink its height by the same amount
        searchView?.let {
            val searchLp = it.layoutParams
            searchLp.height = searchLp.height - it.paddingBottom
            it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, 0)
        }
        searchView?.setBackAndVoiceListeners({
            activity?.onBackPressed()
        }, {
            if (PickerResultParser.isVoiceSearchAvailable()) {
                PickerResultParser.startVoiceSearch(this@DiscoverSearchFragment)
            } else {
                ToastUtils.showToast(R.string.voice_search_unavailable)
            }
        })
        searchView?.setParamsClickListener {
            showParamsDialog(this@DiscoverSearchFragment)
        }

        // The !! requires the layout to contain R.id.search. Only the text left after a 200 ms
        // pause in typing reaches the pages, and it is delivered on the main thread. Each
        // subscription here is disposed when the fragment is destroyed.
        val queryChangedDisposable = searchView!!.queryChanges()
                .debounce(200, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    pagerAdapter?.dispatchQuery(it.text.toString())
                }
        queryChangedDisposable.disposeOnDestroy()

        // Each bus subscription keeps only one event type and handles it on the main thread.
        val hideDisposable = EventBus.instance
                .observe()
                .filter { it is KeyboardHideEvent }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { searchView?.hideKeyboard() }
        hideDisposable.disposeOnDestroy()

        val setQueryDisposable = EventBus.instance
                .observe()
                .filter { it is SetQueryEvent }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { searchView?.setQuery((it as SetQueryEvent).query) }
        setQueryDisposable.disposeOnDestroy()

        val peopleParamsDisposable = EventBus.instance
                .observe()
                .filter { it is PeopleSearchView.ParamsState }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // Copying into the existing object leaves earlier copies held by pages and
                    // dialogs unchanged. Afterwards the filter buttons are recomputed for the page
                    // now shown.
                    peopleParams.copyFrom((it as PeopleSearchView.ParamsState).params)
                    updateSearchState(this, viewPager?.currentItem ?: 0)
                }
        peopleParamsDisposable.disposeOnDestroy()

        val groupsParamsDisposable = EventBus.instance
                .observe()
                .filter { it is SearchEvents.SearchParamsEvent }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    groupsParams.copyFrom((it as SearchEvents.SearchParamsEvent).params)
                    updateSearchState(this, viewPager?.currentItem ?: 0)
                }
        groupsParamsDisposable.disposeOnDestroy()

        val showParamsDisposable = EventBus.instance
                .observe()
                .filter { it is ShowParamsEvent }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showParamsDialog(this)
                }
        showParamsDisposable.disposeOnDestroy()
        return view
    }

    override fun onBackPressed(): Boolean {
        // Back presses are consumed in this order: people filters on tab 1, community filters on
        // tab 2, then a non-empty query. When a filter is reset, an empty query posts the event
        // with true; otherwise the query is cleared first and the event carries false.
        if (!peopleParams.isEmpty() && viewPager?.currentItem == 1) {
            peopleParams.reset()
            if (searchView?.query.isNullOrEmpty()) {
                EventBus.instance.post(PeopleSearchView.ParamsState(peopleParams, true))
            } else {
                searchView?.setQuery("")
                EventBus.instance.post(PeopleSearchView.ParamsState(peopleParams, false))
            }
            return true
        }
        if (!groupsParams.isEmpty() && viewPager?.currentItem == 2) {
            groupsParams.reset()
            if (searchView?.query.isNullOrEmpty()) {
                EventBus.instance.post(SearchEvents.SearchParamsEvent(groupsParams, true))
            } else {
                searchView?.setQuery("")
                EventBus.instance.post(SearchEvents.SearchParamsEvent(groupsParams, false))
            }
            return true
        }

        if (!searchView?.query.isNullOrEmpty()) {
            searchView?.setQuery("")
            return true
        }

        return false
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Voice results that are null or empty leave the query untouched.
        val query = PickerResultParser.parseResult(requestCode, resultCode, data)
        if (query != null && query.length > 0) {
            searchView?.setQuery(query)
        }
    }

    override fun onResume() {
        super.onResume()
        if (firstResume) {
            firstResume = false
            // Select the requested tab, or start tracking the first one
            postToMain {
                initialTab?.let {
                    if (it >= 0) {
                        viewPager?.setCurrentItem(it, false)
                    } else {
                        AppUseTime.openSection(sectionForTab(this@DiscoverSearchFragment.initialTab))
                        lastTab = 0
                    }
                }
                // This block runs only when initialTab is null.
                initialTab ?: {
                    AppUseTime.openSection(sectionForTab(0))
                    lastTab = 0
                }.invoke()
            }

            if (initialQuery == null) {
                // Without an initial query, start voice search if requested, otherwise focus the search field
                postToMainDelayed({
                    if (arguments?.getBoolean("start_voice_search") == true && PickerResultParser.isVoiceSearchAvailable()) {
                        PickerResultParser.startVoiceSearch(this)
                    } else {
                        searchView?.showKeyboard()
                    }
                }, 500)
            } else {
                // The query stream then forwards this text to the pages once the debounce period
                // passes.
                searchView?.setQuery(initialQuery!!)
            }
        } else {
            // Reopens the section that onPause closed for the same page.
            AppUseTime.openSection(sectionForTab(viewPager?.currentItem))
        }
    }

    override fun onPause() {
        super.onPause()
        KeyboardUtils.hideKeyboard(activity)
        AppUseTime.closeSection(sectionForTab(viewPager?.currentItem))
    }

    private inner class PagesAdapter(private val context: Context, fm: FragmentManager)
        : FragmentStatePagerAdapter(fm) {

        /**
         * Live pages indexed by position; instantiateItem fills a slot and destroyItem clears it,
         * so queries and refreshes reach only existing pages.
         */
        private val fragments = arrayOfNulls<Fragment>(4)

        override fun getItem(position: Int): Fragment {
            val f: Fragment = when (position) {
                0 -> AllSearchFragment()
                // Pages get copies, so their edits leave this fragment's filters alone until they
                // are reported back over the bus.
                1 -> PeopleSearchFragment(peopleParams.copy())
                2 -> GroupsSearchFragment(groupsParams.copy())
                3 -> {
                    val frag = NewsSearchFragment()
                    val bundle = Bundle()
                    bundle.putBoolean("show_trends", true)
                    frag.arguments = bundle
                    frag
                }
                else -> AllSearchFragment()
            }
            // A Bundle must exist before putAll merges in the query, and merging keeps keys
            // already set, such as show_trends on the news page.
            if (f.arguments == null) {
                f.arguments = Bundle()
            }
            // Pass the current query to the new page, if there is one
            val arguments = f.arguments
            val query = searchView?.query
            val bundle = Bundle()
            if (!query.isNullOrEmpty()) {
                bundle.putString("query", query)
            }
            arguments.putAll(bundle)
            return f
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return when (position) {
                0 -> context.getString(R.string.discover_search_all)
                1 -> context.getString(R.string.discover_search_people)
                2 -> context.getString(R.string.discover_search_communities)
                3 -> context.getString(R.string.discover_search_news)
                else -> ""
            }
        }

        override fun getCount(): Int {
            return 4
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val fragment = super.instantiateItem(container, position) as Fragment
            // The superclass may hand back a restored fragment rather than call getItem, so the
            // slot is filled here in both cases.
            fragments[position] = fragment
            return fragment
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            fragments[position] = null
            super.destroyItem(container, position, `object`)
        }

        /**
         * Empty slots and pages that do not implement SearchCallback are skipped.
         */
        fun dispatchQuery(query: String) {
            for (f in fragments) {
                if (f is SearchCallback) {
                    f.onResult(query)
                }
            }
        }

        fun refreshPage(position: Int) {
            val frag = fragments[position]
            if (frag is SearchCallback) {
                frag.onCleared()
            }
        }


    }

    /**
     * The argument keys match those read in onCreate, handleIntent and onResume. The tab numbers
     * are pager positions: 1 is people and 3 is news. FLAG_ACTIVITY_SINGLE_TOP reuses the activity
     * when it is already on top.
     */
    class IntentBuilder() : FragmentLauncher(DiscoverSearchFragment::class.java, DiscoverSearchActivity::class.java) {
        fun withVoiceSearch(): IntentBuilder {
            args.putBoolean("start_voice_search", true)
            return this
        }

        fun withQuery(query: String?): IntentBuilder {
            query?.let { args.putString("query", it) }
            return this
        }

        fun withPeopleTab(): IntentBuilder {
            args.putInt("tab", 1)
            return this
        }

        fun withNewsTab(): IntentBuilder {
            args.putInt("tab", 3)
            return this
        }

        override fun createIntent(context: Context): Intent {
            val intent = super.createIntent(context)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            return intent
        }
    }

    /**
     * Bus events handled in onCreateView: this one opens the filter dialog, SetQueryEvent replaces
     * the query and KeyboardHideEvent hides the keyboard.
     */
    class ShowParamsEvent

    class SetQueryEvent(val query: String)

    class KeyboardHideEvent

    companion object {
        // Maps a pager position to the section tracked by AppUseTime
        private fun sectionForTab(tab: Int?): AppUseTime.Section {
            // For example, null, 0, -1 and 7 all map to search_all.
            return if (tab == null || tab == 0) {
                AppUseTime.Section.search_all
            } else if (tab == 1) {
                AppUseTime.Section.search_people
            } else if (tab == 2) {
                AppUseTime.Section.search_groups
            } else if (tab == 3) {
                AppUseTime.Section.search_news
            } else {
                AppUseTime.Section.search_all
            }
        }

        private fun updateSearchState(fragment: DiscoverSearchFragment, state: Int) {
            // The first argument is true only on tabs 1 and 2. The second is true when that tab's
            // filters are non-empty. For example, tab 1 with people filters set gives (true,
            // true), tab 2 with empty community filters gives (true, false), and tab 0 gives
            // (false, false).
            fragment.searchView?.setParamsButtonsEnabled(!(state != 1 && state != 2), state == 1 && !fragment.peopleParams.isEmpty() || state == 2 && !fragment.groupsParams.isEmpty())
        }

        private fun trackTabChange(fragment: DiscoverSearchFragment, tab: Int) {
            // Closes the previous page's section before opening the new one, so opens and closes
            // stay paired across tab switches.
            if (fragment.lastTab != null) {
                AppUseTime.closeSection(sectionForTab(fragment.lastTab))
            }
            AppUseTime.openSection(sectionForTab(tab))
            fragment.lastTab = tab
        }

        private fun showParamsDialog(fragment: DiscoverSearchFragment) {
            // Only tabs 1 and 2 have a dialog, and each dialog gets a copy of that tab's filters.
            // Without a pager, nothing is shown.
            fragment.searchView?.hideKeyboard()
            val view = fragment.viewPager ?: return
            val dialog: FadeDialog? = if (view.currentItem == 1) {
                FadeDialog(fragment.activity, PeopleSearchView(fragment.peopleParams.copy(), fragment.activity))
            } else if (view.currentItem == 2) {
                FadeDialog(fragment.activity, SearchEvents(fragment.groupsParams.copy(), fragment.activity))
            } else {
                null
            }
            dialog?.show()
        }
    }

}
