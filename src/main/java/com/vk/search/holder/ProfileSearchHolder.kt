/*
 * Shows one user or community in the search results, with a description line and an action icon.
 * bindItem stores the tile's title as the referral and hands its user to the base holder, which
 * calls bind. The icon offers add or join to non-friends and a chat to writable friends. A
 * successful add or join goes to UpdateItemsConsumer, which marks matching entries in the shared
 * SearchAdapter as friends; a failure shows a toast. A row tap records a search recent, calls the
 * optional callback and opens the profile.
 */
package com.vk.search.holder

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.vk.api.search.AddSearchRecents
import com.vk.common.base.Measurable
import com.vk.common.links.LinkOpener2
import com.vk.core.util.ToastUtils
import com.vk.dto.discover.tiles.UserItem
import com.vk.extensions.findViewByIdWithClick
import com.vk.extensions.withProgressDefault
import com.vk.lists.ListUtils
import com.vk.profile.base.BaseProfileFragment
import com.vk.search.adapter.SearchAdapter
import io.reactivex.Observable
import io.reactivex.functions.Consumer
import sova.x.R
import sova.x.UserProfile
import sova.api.APIException
import sova.x.api.friends.FriendsAdd
import sova.api.groups.JoinGroup
import sova.x.callbacks.ItemClickListener
import sova.ui.holder.UserHolder
import sova.app.utils.L

class ProfileSearchHolder(searchList: SearchAdapter?, group: ViewGroup, onProfileClick: ((UserProfile) -> Unit)? = null) : UserHolder<UserProfile>(group, R.layout.discover_search_item, true, false, false) {
    private var refer: String? = null
    private val onProfileClick: ((UserProfile) -> Unit)?
    val searchList: SearchAdapter?
    private var actionIcon: ImageView? = null
    /**
     * The title stored here is the referral sent with friend requests, group joins and profile
     * opens from this row.
     */
    fun bindItem(searchItem: UserItem) {
        refer = searchItem.title
        setItem(searchItem.user)
    }

    override fun usesInlineBadge(): Boolean {
        return false
    }

    override fun bind(profile: UserProfile) {
        super.bind(profile)
        // An empty or null description collapses the subtitle with GONE rather than leaving a
        // blank line.
        if (!TextUtils.isEmpty(profile.description)) {
            if (subtitleView != null) {
                subtitleView!!.text = profile.description
            }
            if (subtitleView != null) {
                subtitleView!!.visibility = View.VISIBLE
            }
        } else {
            if (subtitleView != null) {
                subtitleView!!.visibility = View.GONE
            }
        }
        // For example, a non-friend with uid 42 shows the add-user icon and one with uid -42 the
        // add icon. A friend who can be written to shows the message icon; any other friend gets
        // an invisible icon.
        if (!profile.isFriend) {
            actionIcon?.visibility = View.VISIBLE
            if (profile.uid > 0) {
                actionIcon?.setImageResource(R.drawable.ic_user_add_outline_28)
            } else {
                actionIcon?.setImageResource(R.drawable.ic_add_outline_28)
            }
        } else if (profile.canWrite()) {
            actionIcon?.visibility = View.VISIBLE
            actionIcon?.setImageResource(R.drawable.ic_message_outline_28)
        } else {
            actionIcon?.visibility = View.INVISIBLE
        }
    }

    // Positive ids are users (friend request), negative ids are communities (join).
    private fun sendJoinRequest(profile: UserProfile?) {
        if (profile == null) return
        var observable: Observable<*>
        if (profile.uid > 0) {
            observable = FriendsAdd(profile.uid, null).setRef(refer).toObservable()
        } else {
            // The id is negated, so JoinGroup always receives a positive number here.
            observable = JoinGroup(-profile.uid, false, refer).toObservable()
        }
        // A success goes to UpdateItemsConsumer for this holder and profile, and any error goes to
        // the shared ErrorConsumer toast.
        observable.withProgressDefault(itemView.context).subscribe(UpdateItemsConsumer(this, profile), ErrorConsumer)
    }

    companion object {
        private val ProfileRecentAddConsumer: Consumer<Any> = Consumer { _ -> L.debug("Profile successfully added to recents") }
        private val ProfileNoOpConsumer: Consumer<Any> = Consumer { _ -> }
    }

    init {
        // The handler reads item at tap time; the !! throws if the icon is tapped before any item
        // is bound. It does nothing for a friend who cannot be written to.
        actionIcon = itemView.findViewByIdWithClick<ImageView>(R.id.iv_action) { _ ->
            val profile = item
            if (!profile!!.isFriend) {
                sendJoinRequest(item)
            } else if (profile.canWrite()) {
                LinkOpener2.openChat(itemView.context, profile.uid, true, linkListener = null)
            }
        }
        this.onProfileClick = onProfileClick
        this.searchList = searchList
        // The listener ignores its argument and uses the bound item. It records the recent first,
        // then calls the callback, then opens the profile with this row's referral.
        setItemClickListener(object : ItemClickListener<UserProfile> {
            override fun onItemClick(o: UserProfile?) {
                val profile = item
                if (null != profile) {
                    AddSearchRecents(profile.uid).toObservable().subscribe(ProfileRecentAddConsumer, ProfileNoOpConsumer)
                    if (null != this@ProfileSearchHolder.onProfileClick) {
                        this@ProfileSearchHolder.onProfileClick.invoke(profile)
                    }
                    BaseProfileFragment.ProfileArgs(profile.uid).setRef(refer).open(group.context)
                }
            }
        })
    }

    /**
     * Runs after a friend request or join succeeds. It sets isFriend on every UserItem in the
     * adapter whose user equals the profile, so a later bind shows the message icon or hides the
     * icon. Nothing happens when searchList is null.
     */
    private class UpdateItemsConsumer(private val holder: ProfileSearchHolder, private val profile: UserProfile) : Consumer<Any?> {
        object MarkAsAddedFunction : ListUtils.Mapper<Measurable> {
            /**
             * The cast assumes a UserItem, which the predicate in accept guarantees. The user is
             * changed in place and the same object is returned.
             */
            override fun apply(o: Measurable?): Measurable {
                val p: UserProfile? = (o as UserItem).user
                if (null != p) {
                    p.isFriend = true
                }
                return o!!
            }
        }

        override fun accept(objects: Any?) {
            val adapter = holder.searchList
            if (adapter != null) {
                adapter.updateItemWhere(object : ListUtils.Predicate2<Measurable> {
                    override fun test(o: Measurable?): Boolean {
                        return o is UserItem && profile == o.user
                    }
                }, MarkAsAddedFunction)
            }
        }
    }

    private object ErrorConsumer : Consumer<Throwable?> {
        override fun accept(t: Throwable?) {
            // API error code 15 shows the blacklist message; any other failure, including non-API
            // errors, shows the network error.
            if (t is APIException && (t as APIException?)!!.code == 15) {
                ToastUtils.showToast(R.string.page_blacklist)
            } else {
                ToastUtils.showToast(R.string.common_network_error)
            }
        }
    }
}
