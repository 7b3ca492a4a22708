/*
 * Shows a horizontal, scrolling strip of user profiles inside one row of a vertical list. The
 * row's item view is itself a RecyclerView, which the init block sets up with a horizontal layout
 * manager, padding and the inner adapter. bind hands the item's users and title to
 * HorizontalListAdapter, which builds one UserItemHolder per profile. Each cell keeps the profile
 * and the title (used as the referral string) from its latest bind. A tap on a cell opens that
 * profile, records it as a search recent and then calls the optional onProfileClick callback.
 */
package com.vk.search.holder

import android.graphics.drawable.Drawable
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vk.core.util.Screen
import com.vk.dto.discover.tiles.UserListItem
import com.vk.extensions.findViewByIdWithClick
import com.vk.imageloader.view.VKImageView
import io.reactivex.functions.Consumer
import sova.x.R
import sova.x.UserProfile
import sova.x.ViewUtils
import sova.app.utils.L

/**
 * The item view is a bare RecyclerView built from the parent's context; its layout manager,
 * padding and adapter are only set in the init block below.
 */
class HorizontalListHolder(group: ViewGroup, private val onProfileClick: ((UserProfile) -> Unit)? = null) : RecyclerView.ViewHolder(RecyclerView(group.context)) {
    private val adapter = HorizontalListAdapter()
    fun bind(item: UserListItem) {
        // The strip's title is passed along as the referral string, so every profile opened from
        // this strip carries it; setItems redraws the whole strip.
        adapter.setItems(item.users, item.title)
    }

    private inner class UserItemHolder(parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.discover_search_list_item, parent, false)) {
        private val photoView: VKImageView
        private val titleView: TextView
        private val verifiedIcon: ImageView
        private var profile: UserProfile? = null
        private var refer: String? = null
        /**
         * A null profile blanks the photo, name and badge, so a reused cell never keeps showing
         * the previous profile.
         */
        fun bind(profile: UserProfile?, refer: String?) {
            this.profile = profile
            this.refer = refer
            if (profile != null) {
                this.photoView.load(profile!!.photo)
                this.titleView.setText(profile!!.fullName)
                if (profile!!.verifyInfo.isNotable) {
                    this.verifiedIcon.setVisibility(View.VISIBLE)
                    val verifyInfo = profile!!.verifyInfo
                    val bg: Drawable?
                    if (verifyInfo.isTrending() && verifyInfo.isVerified()) {
                        bg = ViewUtils.getDrawable(itemView.context, R.drawable.ic_fire_verified_border_20)
                    } else if (verifyInfo.isTrending()) {
                        bg = ViewUtils.getDrawable(itemView.context, R.drawable.ic_fire_border_20)
                    } else {
                        bg = ViewUtils.getDrawable(itemView.context, R.drawable.ic_verified_border_20)
                    }
                    this.verifiedIcon.setBackground(bg)
                } else {
                    // INVISIBLE, unlike GONE, keeps the badge's space in the layout.
                    this.verifiedIcon.setVisibility(View.INVISIBLE)
                }
            } else {
                this.photoView.clear()
                this.titleView.setText("")
                this.verifiedIcon.setVisibility(View.INVISIBLE)
            }
        }

        init {
            // The !! throws at creation if the inflated layout lacks any of these views.
            photoView = itemView.findViewByIdWithClick<VKImageView>(R.id.iv_photo)!!
            titleView = itemView.findViewByIdWithClick<TextView>(R.id.tv_title)!!
            verifiedIcon = itemView.findViewByIdWithClick<ImageView>(R.id.iv_verified)!!
            // The listener reads the profile and refer fields when it runs, so it acts on whatever
            // the cell was last bound to, and does nothing for an empty cell.
            itemView.setOnClickListener {
                if (profile != null) {
                    com.vk.profile.base.BaseProfileFragment.ProfileArgs(profile!!.uid).setRef(refer).open(parent.context)
                    // The recents request is fire-and-forget: success only writes a debug log, and
                    // the second consumer silently drops any error.
                    com.vk.api.search.AddSearchRecents(if (null != profile) profile!!.uid else 0).toObservable().subscribe(SearchRecentAddConsumer, SearchNoOpConsumer)
                    if (null != this@HorizontalListHolder.onProfileClick) {
                        this@HorizontalListHolder.onProfileClick.invoke(profile!!)
                    }
                }
            }
        }
    }

    private inner class HorizontalListAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * A null list is treated as empty: getItemCount returns 0, so no cells are bound.
         */
        private var items: List<UserProfile>? = null
        private var refer: String? = null
        fun setItems(items: List<UserProfile>?, refer: String?) {
            this.items = items
            this.refer = refer
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, i: Int): RecyclerView.ViewHolder {
            return UserItemHolder(viewGroup)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, i: Int) {
            (viewHolder as UserItemHolder).bind(if (items != null) items!![i] else null, refer)
        }

        override fun getItemCount(): Int {
            return items?.size ?: 0
        }
    }

    init {
        (itemView as RecyclerView).layoutManager = LinearLayoutManager(group.context, LinearLayoutManager.HORIZONTAL, false)
        (itemView as RecyclerView).clipToPadding = false
        val context = (itemView as RecyclerView).context
        // The horizontal padding is the standard item padding less 12dp, floored at 0, so a 16dp
        // dimension gives 4dp per side and a 10dp one gives 0. With clipToPadding off, cells still
        // scroll into that padding.
        val padding = Math.max(0, context.resources.getDimension(R.dimen.standard_list_item_padding).toInt() - Screen.dp(12))
        itemView.setPadding(padding, 0, padding, 0)
        (itemView as RecyclerView).adapter = adapter
    }

    companion object {
        /**
         * Both consumers live in the companion, so every holder shares one instance of each.
         */
        private val SearchRecentAddConsumer: Consumer<Any> = Consumer { _ -> L.debug("Profile successfully added to recents") }
        private val SearchNoOpConsumer: Consumer<Any> = Consumer { _ -> }
    }
}
