/*
 * Binds a tappable row that shows an icon, a title and up to three user avatars, then runs an
 * action chosen by the item's id when the row is tapped. The adapter calls bindAvatars before
 * setItem for rows that show avatars, and setItem for the others. A click reads the currently
 * bound Item. Depending on the id, it opens people search, asks for location or camera permission
 * before opening the nearby or QR screens, or shares the item's link. The companion builds the
 * preset items with matching ids, so the ids in created items and the checks in onClick stay in
 * step.
 */
package com.vk.friends.recommendations

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.vk.common.fragment.BaseFragment
import com.vk.extensions.setGuardedClickListener
import com.vk.imageloader.view.VKImageView
import com.vk.permission.PermissionHelper
import com.vk.search.fragment.DiscoverSearchFragment
import com.vk.sharing.SharingHelper

import sova.x.R
import sova.x.UserProfile
import sova.x.fragments.BarcodeShareFragment
import sova.ui.holder.BaseHolder

class RecommendationIconHolder(val fragment: BaseFragment, group: ViewGroup) : BaseHolder<Any>(R.layout.friends_recommendations_icon_item, group), View.OnClickListener {
    private val avatars: List<VKImageView>
    private val icon: ImageView
    private val title: TextView

    /**
     * Exactly three avatar slots exist, so bindAvatars can show at most three users.
     */
    init {
        avatars = listOf(itemView.findViewById<VKImageView>(R.id.icon1),
                itemView.findViewById<VKImageView>(R.id.icon2),
                itemView.findViewById<VKImageView>(R.id.icon3))
        icon = itemView.findViewById(R.id.icon) as ImageView
        title = itemView.findViewById(R.id.title) as TextView
        // One listener on the whole row serves every action; onClick tells them apart by the bound
        // item's id.
        itemView.setGuardedClickListener(this)
    }

    /**
     * A zero resource id means none, so the icon and title are cleared rather than left showing a
     * recycled row's content.
     */
    override fun bind(o: Any) {
        o as Item
        if (o.icon != 0) {
            icon.setImageResource(o.icon)
        } else {
            icon.setImageDrawable(null)
        }
        if (o.title != 0) {
            title.setText(o.title)
        } else {
            title.setText(null)
        }
    }

    /**
     * Slots past the end of the list are hidden. For example, with two users, slots 0 and 1 load
     * their photos and slot 2 is GONE. Returns this so the caller can chain setItem.
     */
    fun bindAvatars(list: List<UserProfile>): RecommendationIconHolder {
        val size = avatars.size
        for (i in 0 until size) {
            if (list.size <= i) {
                avatars[i].visibility = View.GONE
            } else {
                avatars[i].visibility = View.VISIBLE
                avatars[i].load(list[i].photo)
            }
        }
        return this
    }

    /**
     * Ids that match none of the four actions do nothing.
     */
    override fun onClick(view: View) {
        val id = (item as Item).id
        if (id == ACTION_SEARCH) {
            DiscoverSearchFragment.IntentBuilder().withPeopleTab().startNow(view.context)
        } else if (id == ACTION_LOCATION) {
            // The context is captured before the permission request so that the later grant
            // callback can start the nearby screen with it.
            val context = view.context
            PermissionHelper.requestPermissionsWithFragment(getContext2<Activity>(), PermissionHelper.locationPermissions, R.string.permissions_location, R.string.permissions_location, {
                FriendsSuggestNearbyFragment.SuggestNearbyFragmentOpener().startNow(context)
            }, null)
        } else if (id == ACTION_QR_CODE) {
            PermissionHelper.requestPermissionsWithFragment(getContext2<Activity>(), PermissionHelper.cameraPermissions, R.string.permissions_camera, R.string.permissions_camera, {
                // The dialog is shown only from the grant callback, through the owning fragment's
                // fragment manager.
                BarcodeShareFragment().show(fragment.fragmentManager, "qrcode_dlg")
            }, null)
        } else if (id == ACTION_SHARE_LINK) {
            // A share-link item must carry a non-null link; otherwise the !! throws here.
            SharingHelper.shareLink(view.context, (item as Item).link!!)
        }
    }

    /**
     * These ids are stored in Item.id and compared in onClick.
     */
    companion object {
        private val ACTION_SEARCH = 0
        private val ACTION_LOCATION = 1
        private val ACTION_QR_CODE = 2
        private val ACTION_SHARE_LINK = 3

        fun createSearchItem(): Item {
            return Item(Item.Type.ICON_TEXT, ACTION_SEARCH, R.drawable.ic_search_24, R.string.friends_recommendations_find_by_name)
        }

        fun createLocationItem(): Item {
            return Item(Item.Type.ICON_TEXT_USERS, ACTION_LOCATION, R.drawable.ic_locate_24, R.string.friends_recommendations_find_by_location)
        }

        /**
         * Exposes the share-link id so that items built elsewhere can trigger the share action.
         */
        fun inviteLinkId(): Int = ACTION_SHARE_LINK

        fun createQrItem(): Item {
            return Item(Item.Type.ICON_TEXT, ACTION_QR_CODE, R.drawable.ic_qr_24, R.string.friends_recommendations_find_by_qr_code)
        }
    }
}
