/*
 * Hosts the mention picker: a ViewPager with a friends tab and a groups tab, each backed by a
 * BaseMentionList controller, plus a toolbar search bar. The controllers are built in onCreate and
 * outlive the view, while the search bar and pager are set up in onViewCreated and dropped in
 * onDestroyView. Queries that are typed, submitted or returned by a picker go to the controller on
 * the current page. Switching pages re-sends the current query to the new page after a delay.
 * Tapping a friend or a group hands the item back to the activity as an Intent extra.
 */
package com.vk.newsfeed.posting.attachments.mention

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.content.ContextCompat
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import com.vk.attachpicker.AttachResulter
import com.vk.common.fragment.BaseFragment
import com.vk.newsfeed.posting.attachments.PostingAttachActivity
import com.vk.newsfeed.posting.attachments.base.ItemCallback
import sova.api.Group
import sova.app.utils.PickerResultParser
import sova.x.R
import sova.x.UserProfile
import sova.x.ui.ExpandableBarController

class PostingAttachMentionFragment : BaseFragment() {
    private var friends: BaseMentionList? = null
    private var groups: BaseMentionList? = null
    private var pager: PostingAttachMentionFragment.ViewControllerPagerAdapter? = null
    /**
     * Once hideOptionsMenu sets this to true it stays true, so any later menu creation keeps
     * search disabled.
     */
    private var menuDisabled = false
    private var searchView: ExpandableBarController? = null
    private var viewPager: ViewPager? = null

    private val friendsItemClickListener by lazy {
        object :ItemCallback<UserProfile?> {
            override fun accept(item: UserProfile?) {
                // The host activity must implement AttachResulter; friends are returned under the
                // "user" extra and groups under "mentionGroup".
                val activity = activity as AttachResulter
                activity.onResult(Intent().putExtra("user", item))
            }
        }
    }

    private val groupsItemClickListener by lazy {
        object :ItemCallback<Group?> {
            override fun accept(item: Group?) {
                val activity = activity as AttachResulter
                activity.onResult(Intent().putExtra("mentionGroup", item))
            }
        }
    }

    private val pageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        }

        override fun onPageSelected(position: Int) {
            (activity as PostingAttachActivity).onPageChanged()
            val query = searchView?.query ?: ""
            val controller: BaseMentionList? = when (position) {
                0 -> friends
                1 -> groups
                else -> null
            }
            // Only a page whose query differs from the search text is updated, and only after 300
            // ms; typing "ann" on friends and then swiping to groups sends "ann" to groups.
            if (query != controller?.getQuery()) postToMainDelayed({
                controller?.setQuery(query)
            }, 300)
        }

        override fun onPageScrollStateChanged(state: Int) {
        }
    }

    private val searchListener = object : ExpandableBarController.SearchQueryListener {
        override fun onQuerySubmitted(query: String?) {
            applyQuery(query)
        }

        override fun onQueryChangedImmediately(query: String?) {
            // Clearing the text resets the current list at once, while non-empty text waits for
            // the delayed onQueryChanged.
            if (query.isNullOrEmpty()) applyQuery("")
        }

        override fun onQueryChanged(query: String?) {
            if (!query.isNullOrEmpty()) applyQuery(query)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        friends = FriendsMentionController(this, friendsItemClickListener)
        groups = GroupMentionList(this, groupsItemClickListener)
        // The page order here sets the positions used by applyQuery and onPageSelected: position 0
        // is friends and position 1 is groups.
        pager = ViewControllerPagerAdapter(listOf(friends, groups))
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater?.inflate(R.layout.fragment_attach_mention, container, false) as View

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)

        // searchView must exist before the menu is built and before setupView, which dereferences
        // it with !!.
        searchView = ExpandableBarController(activity, searchListener)
        val toolbar = view?.findViewById<Toolbar>(R.id.toolbar)
        // The menu is built straight into the fragment's own toolbar, and that toolbar then
        // becomes the support action bar.
        onCreateOptionsMenu(toolbar?.menu, activity.menuInflater)
        val parentActivity = activity as? AppCompatActivity
        parentActivity?.setSupportActionBar(toolbar)
        parentActivity?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        val homeAsUp = ContextCompat.getDrawable(activity, R.drawable.picker_ic_close_24)
        homeAsUp?.setColorFilter(ContextCompat.getColor(activity, R.color.caption_gray), PorterDuff.Mode.SRC_IN)
        parentActivity?.supportActionBar?.setHomeAsUpIndicator(homeAsUp)

        friends?.setupView(view as View, searchView!!)
        groups?.setupView(view as View, searchView!!)

        viewPager = view?.findViewById(R.id.attach_mention_view_pager)
        viewPager?.addOnPageChangeListener(pageChangeListener)
        viewPager?.adapter = pager
        val tabLayout: TabLayout? = view?.findViewById(R.id.attach_mention_tab_layout)
        // The tabs take their titles from the pager's getPageTitle, which returns each
        // controller's getTitle.
        tabLayout?.setupWithViewPager(viewPager)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        searchView?.createMenu(menu, inflater)
        if (!menuDisabled) {
            searchView?.setSearchEnabled(true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val query = PickerResultParser.parseResult(requestCode, resultCode, data)

        // Only a non-empty parsed query is written into the search bar and applied to the current
        // page.
        if (!query.isNullOrEmpty()) {
            searchView?.setQuery(query)
            applyQuery(query)
        }
    }

    override fun onDestroyView() {
        // The controllers are released but kept, since onCreate does not run again for a new view;
        // the pager and search bar references are cleared.
        friends?.release()
        groups?.release()
        viewPager = null
        searchView = null
        super.onDestroyView()
    }

    private fun applyQuery(query: String?) {
        // If the pager is missing, or its position is anything other than 0 or 1, no controller is
        // chosen and the query is dropped.
        val controller = when (viewPager?.currentItem) {
            0 -> friends
            1 -> groups
            else -> null
        }

        controller?.setQuery(query ?: "")
    }

    fun hideOptionsMenu() {
        menuDisabled = true
        searchView?.setSearchEnabled(false)
    }

    class ViewControllerPagerAdapter(private val controllers: List<BaseMentionList?>) : PagerAdapter() {
        /**
         * Each page is keyed by its own view object, because instantiateItem returns the view it
         * added.
         */
        override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view = controllers.getOrNull(position)?.getView()
            if (view != null) {
                container.addView(view)
            }
            return view as View
        }

        override fun getPageTitle(position: Int): CharSequence = controllers[position]?.getTitle() ?: ""

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun getCount(): Int = controllers.size
    }
}
