/*
 * Shows a paginated grid of user profiles under one header row, while subclasses supply the
 * profile request, the texts and the subscribe call. The Paginator calls loadFirstPage and
 * loadNext, which turn each page of profiles into a header plus UserItem rows. onNewData then
 * replaces or appends those rows in SourcesAdapter. The first cell spans the whole row through
 * GridSpanSizeLookup, and the span setup is redone on configuration changes. Tapping a row's
 * action calls isSubscribed, removes that row and asks the subclass to refresh.
 */
package com.vk.notifications

import android.app.Activity
import android.app.Fragment
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.common.base.Measurable
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.Screen
import com.vk.core.util.ToastUtils
import com.vk.extensions.DensityUtils
import com.vk.extensions.applyWidePadding
import com.vk.extensions.findView
import com.vk.extensions.setBackNavigation
import com.vk.extensions.setScrollToTopOnClick
import com.vk.extensions.withProgressDefault
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.DefaultEmptyView
import com.vk.lists.ItemListAdapter
import com.vk.lists.ListUtils
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.navigation.FragmentLauncher
import com.vk.navigation.NavigationArgs
import com.vk.profile.base.BaseProfileFragment
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import sova.x.R
import sova.x.UserProfile
import sova.x.data.VKList
import sova.ui.holder.UserHolder

abstract class SourcesNotificationsSettingsFragment : BaseFragment(), Paginator.PageLoader<VKList<Measurable>> {
    private var toolbar: Toolbar? = null

    private var list: RecyclerPaginatedView? = null
    private var adapter: SourcesAdapter? = null
    private var paginator: Paginator? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.layout_base_fragment, container, false)

        toolbar = view.findView<Toolbar>(R.id.toolbar)?.apply {
            val title = arguments?.getString(NavigationArgs.TITLE_KEY)
            // Only an empty, non-null title argument falls back to the not_new_posts string. Any
            // other value, null included, goes to setTitle unchanged.
            if (title != null && title.isEmpty()) {
                setTitle(R.string.not_new_posts)
            } else {
                setTitle(title)
            }
            setBackNavigation(this@SourcesNotificationsSettingsFragment) {
                activity?.onBackPressed()
            }
        }

        // The adapter is built before the list below, so setAdapter receives it rather than null.
        adapter = SourcesAdapter(activity, this)

        list = view.findView<RecyclerPaginatedView>(R.id.rpb_list)?.apply {
            setLayoutType(AbstractPaginatedView.LayoutType.GRID).build()
            setAdapter(this@SourcesNotificationsSettingsFragment.adapter)
            (emptyView as DefaultEmptyView).setText(getEmptyTextRes())
            applyWidePadding()
        }

        // This runs after the list is assigned, because configureSpans does nothing while list is
        // null.
        configureSpans()

        toolbar?.let {
            it.setScrollToTopOnClick(list?.recyclerView)
        }

        // The paginator is bound last, once the list has its adapter and span lookups, and it then
        // drives loadFirstPage.
        paginator = Paginator.builder(this).buildAndBind(list)

        return view
    }

    override fun onDestroyView() {
        // The fragment can outlive its view, so all view-bound objects are dropped here and
        // rebuilt by onCreateView.
        toolbar = null
        list = null
        adapter = null
        paginator?.destroy()
        paginator = null
        super.onDestroyView()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        list?.applyWidePadding()
        configureSpans()
    }

    private fun configureSpans() {
        // Column count is the available width divided by one column's width, using integer
        // division. The screen width is used unless the list width minus the RecyclerView's side
        // padding is positive. For example, 1000 px across on a tablet at density 2 gives a 320 px
        // column and 3 columns.
        val spanCountLookup = AbstractPaginatedView.SpanCountLookup { width ->
            var availableWidth = DensityUtils.dpToPx(resources, resources.configuration.screenWidthDp.toFloat())
            list?.let {
                val marginedWidth = width - it.recyclerView.paddingLeft - it.recyclerView.paddingRight
                if (marginedWidth > 0) availableWidth = marginedWidth
            }
            availableWidth / getSpanCount()
        }
        list?.let {
            it.setSpanCountLookup(spanCountLookup)
            it.setSpanSizeLookup(GridSpanSizeLookup(it, spanCountLookup))
        }
    }

    abstract fun requestProfiles(offset: Int, paginator: Paginator): Observable<VKList<UserProfile>>

    abstract fun getEmptyTextRes(): Int
    abstract fun getHeaderTextRes(): Int
    abstract fun isSubscribed(userId: Int): Observable<Boolean>
    abstract fun refresh()

    /**
     * The first page is always a plain load from offset 0, and isOnlyFirst is not used.
     */
    override fun loadFirstPage(pager: Paginator, isOnlyFirst: Boolean): Observable<VKList<Measurable>> =
            loadNext(0, pager)

    override fun loadNext(offset: Int, paginator: Paginator): Observable<VKList<Measurable>> =
            requestProfiles(offset, paginator).map<VKList<Measurable>>(ProfilesToItemsMapper).map<VKList<Measurable>> { items ->
                // Only the first page keeps its header; later pages append profile rows only.
                if (offset > 0 && items.isNotEmpty()) items.removeAt(0)
                items
            }

    /**
     * The total comes from the mapper, which copies the profile total, so the header row is not
     * counted. A reload replaces all rows, while a later page appends to them.
     */
    override fun onNewData(observable: Observable<VKList<Measurable>>, isReload: Boolean, paginator: Paginator) {
        observable.subscribe(Consumer<VKList<Measurable>> { result ->
            paginator.setTotalCount(result.total)

            if (isReload) {
                adapter?.setItems(result)
            } else {
                adapter?.addItems(result)
            }
        }, EmptyConsumer)
    }

    private object EmptyConsumer : Consumer<Any> {
        override fun accept(v: Any) = Unit
    }

    // Width of one grid column, in pixels
    private fun getSpanCount(): Int {
        val r = resources
        return DensityUtils.dpToPx(r,
                if (Screen.isTablet(activity)) 160f else 270f)
    }

    /**
     * getSize is used as the view type: header rows are 1 and profile rows are 0.
     */
    private class HeaderItem : Measurable() {
        override fun getSize() = 1
    }

    private class UserItem(val profile: UserProfile) : Measurable() {
        override fun getSize() = 0
    }

    private class SourcesAdapter(val activity: Activity, val fragment: SourcesNotificationsSettingsFragment) : ItemListAdapter<Measurable, RecyclerView.ViewHolder>() {

        override fun getItemViewType(position: Int) = getItem(position).getSize()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // View type 0 builds a removable profile holder, and any other type builds the header
            // holder.
            return if (viewType == 0) {
                UserHolder.createRemovable<UserProfile>(parent).setItemClickListener { profile ->
                    BaseProfileFragment.ProfileArgs((profile as UserProfile).uid).open(activity)
                }.setActionClickListener { profile ->
                    subscribe(profile as UserProfile)
                }
            } else HeaderViewHolder(parent, fragment)
        }

        override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
            val item = getItem(position)
            // Header rows are not bound here, because HeaderViewHolder sets its texts when it is
            // created.
            if (item is UserItem)
                (vh as UserHolder<UserProfile>).setItem(item.profile)
        }

        fun subscribe(profile: UserProfile) {
            // An error shows the network-error toast. Any emitted value goes to FriendAddConsumer,
            // which ignores the Boolean itself.
            fragment.isSubscribed(profile.uid).withProgressDefault(activity).subscribe(FriendAddConsumer(profile), ErrorConsumer)
        }

        private inner class FriendAddConsumer(private val profile: UserProfile) : Consumer<Boolean> {
            private inner class ProfileMatcher : ListUtils.Predicate2<Measurable> {
                /**
                 * A row matches only when it is a UserItem whose profile equals the one whose
                 * action was tapped.
                 */
                override fun test(item: Measurable) = item is UserItem && item.profile == profile
            }

            override fun accept(t: Boolean) {
                removeItemWhere(ProfileMatcher())
                // When one item is left, which is the header once the last profile row is gone,
                // onRetry is called.
                if (itemCount == 1) onRetry()
                fragment.refresh()
            }
        }

        private object ErrorConsumer : Consumer<Throwable> {
            override fun accept(t: Throwable) {
                ToastUtils.showToast(R.string.common_network_error)
            }
        }
    }

    class GridSpanSizeLookup(private val list: RecyclerPaginatedView, private val spanCountLookup: AbstractPaginatedView.SpanCountLookup) : android.support.v7.widget.GridLayoutManager.SpanSizeLookup() {
        /**
         * Position 0, the header, spans the full column count worked out from the RecyclerView's
         * measured width. Every other cell takes one column.
         */
        override fun getSpanSize(position: Int) = when (position) {
            0 -> spanCountLookup.getSpanCount(list.recyclerView.measuredWidth)
            else -> 1
        }
    }

    private class HeaderViewHolder(parent: ViewGroup, fragment: SourcesNotificationsSettingsFragment) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_post_notifications_header, parent, false)) {
        init {
            // The header's description reuses the subclass's empty-list text.
            itemView.findViewById<TextView>(R.id.description)?.setText(fragment.getEmptyTextRes())
            itemView.findViewById<TextView>(R.id.header_text)?.setText(fragment.getHeaderTextRes())
        }
    }

    private object ProfilesToItemsMapper : Function<VKList<UserProfile>, VKList<Measurable>> {
        override fun apply(profiles: VKList<UserProfile>): VKList<Measurable> {
            val items = VKList<Measurable>()
            items.total = profiles.total

            // The header is added only for a non-empty page. Twenty profiles give 21 items, and
            // loadNext drops the header again on pages after the first.
            if (profiles.size > 0) items.add(HeaderItem())

            for (p in profiles) items.add(UserItem(p))
            return items
        }
    }

    abstract class FragmentBuilder(clazz: Class<out Fragment>) : FragmentLauncher(clazz) {
        /**
         * The title is stored under the same key that onCreateView reads, and the builder returns
         * itself so calls can be chained.
         */
        fun withTitle(title: String?): FragmentBuilder {
            args.putString(NavigationArgs.TITLE_KEY, title)
            return this
        }
    }
}
