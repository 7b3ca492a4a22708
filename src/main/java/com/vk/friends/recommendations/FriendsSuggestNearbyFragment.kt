/*
 * Shows people found nearby as friend suggestions in a list whose first row is a locator header
 * and whose other rows are FriendRequestHolder cards. The fragment registers with
 * FriendsLocationTracker in onCreate and unregisters in onDestroy. Each onFriendsLoaded call
 * replaces the adapter's items with a null placeholder followed by the friends. Accepting a
 * suggestion sends FriendsAdd with a progress indicator: on success the profile is marked accepted
 * and its row refreshed, and on failure the error is logged and API errors are shown. Item flags,
 * span sizes and both decorations treat position 0 as the header and the last position as the end
 * of the card.
 */
package com.vk.friends.recommendations

import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.common.animation.LoadingDrawable
import com.vk.common.fragment.BaseFragment
import com.vk.extensions.applyWidePaddingWithDecoration
import com.vk.extensions.find
import com.vk.extensions.setBackNavigation
import com.vk.extensions.setScrollToTopOnClick
import com.vk.extensions.withProgressDefault
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.ItemListAdapter
import com.vk.lists.RecyclerPaginatedView
import com.vk.navigation.FragmentLauncher
import com.vk.profile.base.BaseProfileFragment
import com.vk.stats.AppUseTime
import com.vk.stats.StatsSectionNames
import io.reactivex.functions.Consumer
import me.brasavel.appkit.views.DividerItemDecoration
import sova.api.APIException
import sova.x.api.friends.FriendsAdd
import sova.app.utils.L
import sova.ui.holder.BaseHolder
import sova.ui.holder.FriendRequestHolder
import sova.x.R
import sova.x.RequestUserProfile
import sova.x.UserProfile
import sova.x.callbacks.AcceptListener
import sova.x.callbacks.ItemClickListener
import sova.x.ui.ItemDividerDecoration
import sova.x.ui.recyclerview.ItemFlagsProvider

class FriendsSuggestNearbyFragment : BaseFragment(), FriendsLocationTracker.FriendsListener {

    private val profileClickListener = object : ItemClickListener<UserProfile> {
        override fun onItemClick(data: UserProfile) {
            // Opens the tapped profile with the nearby section as its ref.
            BaseProfileFragment.ProfileArgs(data.uid).setRef(StatsSectionNames.friendsNearby).startNow(activity)
        }
    }

    private val acceptListener = object : AcceptListener<RequestUserProfile, Boolean> {
        override fun onAccept(request: RequestUserProfile, action: Boolean, position: Int) {
            // The Boolean action is ignored, so every accept sends a friend request.
            acceptRequest(this@FriendsSuggestNearbyFragment, request)
        }
    }

    /**
     * Lazy and held by the fragment, so the same adapter outlives view recreation and is shared by
     * the listeners and the divider filter.
     */
    private val adapter by lazy {
        Adapter(profileClickListener, acceptListener)
    }
    /**
     * Set only between onCreateView and onDestroyView, so a configuration change while no view
     * exists skips the padding update.
     */
    private var paginatedView: RecyclerPaginatedView? = null

    companion object {
        private fun acceptRequest(fragment: FriendsSuggestNearbyFragment, requestProfile: RequestUserProfile) {
            // Success goes to RequestAcceptedConsumer and errors go to ErrorConsumer; both keep a
            // reference to the fragment.
            FriendsAdd(requestProfile.uid, null).setRef(StatsSectionNames.friendsNearby).toObservable()
                    .withProgressDefault(fragment.activity)
                    .subscribe(RequestAcceptedConsumer(fragment, requestProfile), ErrorConsumer(fragment))
        }
    }

    override fun onFriendsLoaded(friends: List<RequestUserProfile>) {
        // The leading null item is the locator header
        adapter.setItems(ArrayList<RequestUserProfile?>().also {
            // The null at index 0 gets view type 0, so LocatorHolder always takes the first row,
            // and its bind ignores the item.
            it.add(null)
            it.addAll(friends)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Paired with removeListener in onDestroy, so results arrive for the whole fragment
        // lifetime, including while no view exists.
        FriendsLocationTracker.addListener(this)
    }

    override fun onDestroy() {
        FriendsLocationTracker.removeListener(this)
        super.onDestroy()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        paginatedView?.applyWidePaddingWithDecoration(null)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        paginatedView = null
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.layout_base_fragment, parent, false)
        root.setBackgroundColor(0xffebedf0.toInt())
        val header: Toolbar? = root.find<Toolbar>(R.id.toolbar)
        header?.setTitle(R.string.friends_recommendations_title_near)
        header?.setBackNavigation(this) {
            activity?.onBackPressed()
        }

        val paginatedView = root.find<RecyclerPaginatedView>(R.id.rpb_list)
        paginatedView!!.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR).build()
        paginatedView.setAdapter(adapter)
        // The factory supplies HeaderSpacingDecoration so the header row gets no spacing.
        paginatedView.applyWidePaddingWithDecoration { recyclerView, isVisible ->
            HeaderSpacingDecoration(recyclerView, adapter, isVisible)
        }
        paginatedView.setSwipeRefreshEnabled(false)
        // The loading state stays until onFriendsLoaded supplies items.
        paginatedView.showLoading()
        paginatedView.recyclerView?.apply {
            val decoration = DividerItemDecoration.create(activity)
            decoration.setTopSpacing(0)
            addItemDecoration(decoration.setItemFilter(object : DividerItemDecoration.DividerFilter {
                override fun shouldShowDivider(position: Int): Boolean {
                    // Dividers appear only between the header and the last row: with size 4,
                    // positions 1 and 2 get one, while 0 and 3 do not.
                    return position > 0 && position < (this@FriendsSuggestNearbyFragment.adapter.size - 1)
                }
            }))
        }
        header?.setScrollToTopOnClick(paginatedView.recyclerView)

        this.paginatedView = paginatedView
        return root
    }

    override fun onResume() {
        super.onResume()
        // Paired with closeSection in onPause, so time is counted only while the fragment is
        // resumed.
        AppUseTime.openSection(AppUseTime.Section.friends_nearby)
    }

    override fun onPause() {
        AppUseTime.closeSection(AppUseTime.Section.friends_nearby)
        super.onPause()
    }

    class Adapter(private val profileClickListener: ItemClickListener<UserProfile>, private val acceptListener: AcceptListener<RequestUserProfile, Boolean>)
        : ItemListAdapter<RequestUserProfile?, RecyclerView.ViewHolder>(), ItemFlagsProvider {

        override fun getItemViewType(position: Int): Int {
            // Position 0 is always the locator header, whatever item it holds.
            return if (position == 0) 0 else 1
        }

        /** A card: the first request opens it, the last closes it. */
        override fun getItemFlags(position: Int): Int = when {
            position == 0 -> 0
            // A single request (size 2) is both first and last, so its flags 2 and 4 combine to 6;
            // middle rows get 1 and the header gets 0.
            position == 1 && position == size - 1 -> 6
            position == 1 -> 2
            position == size - 1 -> 4
            else -> 1
        }

        /**
         * Returns 1 for the header and middle rows, 2 for position 1 and 4 for the last. Position
         * 1 returns 2 even when it is also the last, unlike getItemFlags.
         */
        fun getSpanSize(p: Int): Int {
            if (p != 0) {
                if (p == 1) {
                    return 2
                }
                if (p == size - 1) {
                    return 4
                }
            }
            return 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            return if (viewType == 0) {
                LocatorHolder(parent)
            } else {
                FriendRequestHolder(parent, StatsSectionNames.friendsNearby).withListeners(profileClickListener, acceptListener).withoutNegativeButton()
            }
        }

        /**
         * Both holders extend BaseHolder of a nullable profile, so the cast covers the header and
         * the request rows.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as BaseHolder<RequestUserProfile?>).setItem(getItem(position))
        }
    }

    class LocatorHolder(parent: ViewGroup) : BaseHolder<RequestUserProfile?>(R.layout.locator_holder, parent) {

        init {
            // The header's location indicator gets a LoadingDrawable as its background.
            itemView.findViewById<View>(R.id.location_indicator).background = LoadingDrawable(getContext2())
        }

        override fun bind(item: RequestUserProfile?) {}
    }

    class HeaderSpacingDecoration(rv: RecyclerView, adapter: Adapter, dividers: Boolean) : ItemDividerDecoration(rv, adapter, dividers) {
        override fun adjustOffsets(outRect: Rect?, position: Int) {
            // The header gets zero offsets on all sides; other rows keep the parent's spacing.
            if (position == 0) {
                outRect?.let {
                    it.set(0, 0, 0, 0)
                }
            } else {
                super.adjustOffsets(outRect, position)
            }
        }
    }

    private class RequestAcceptedConsumer(private val fragment: FriendsSuggestNearbyFragment, private val requestProfile: RequestUserProfile) : Consumer<Any> {

        override fun accept(t: Any?) {
            // The response is cast to Int. Only a non-zero value marks the profile accepted, but
            // the row is refreshed either way.
            if (t as Int != 0) {
                requestProfile.accepted = true
            }
            // Finds the profile by equality and replaces it with itself, keeping its position
            // while the adapter updates it for the new accepted state.
            fragment.adapter.items.find { it == requestProfile }?.let {
                fragment.adapter.replaceItem(it, it)
            }
        }
    }

    private class ErrorConsumer(private val fragment: FriendsSuggestNearbyFragment) : Consumer<Any> {
        override fun accept(t: Any?) {
            val throwable = t as Throwable
            L.d(throwable)

            if (throwable is APIException) {
                // The error response is shown only for API errors, and only while the fragment is
                // still attached to an activity.
                fragment.activity?.let {
                    throwable.errorResponse.show(it)
                }
            }
        }
    }

    /**
     * Launcher that opens this fragment by class.
     */
    class SuggestNearbyFragmentOpener : FragmentLauncher(FriendsSuggestNearbyFragment::class.java)
}
