/*
 * Builds a user's profile screen on top of BaseProfileFragment by filling in the hooks it calls:
 * the wall's source keys, the wall page request, the rows below the header, the favorites requests
 * and the friendship menu. buildInfoItems reads the loaded profile and appends rows to infoItems
 * in display order, ending with the wall's posts selector. The friendship actions keep
 * profile.commonCount as shared state (0, 1 request sent, 2 request received, 3 friends).
 * showOptions reads that state, and headerView redraws its buttons from it after each change.
 * Every request runs through a SimpleCallback bound to this fragment.
 */
package com.vk.profile.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import com.vk.common.links.LinkRouter
import com.vk.navigation.FragmentLauncher
import com.vk.profile.ProfileViews
import com.vk.profile.adapter.items.OverviewInfoItem
import com.vk.profile.adapter.items.ShowAllItem
import com.vk.profile.adapter.items.ViewItem
import com.vk.profile.data.DetailsItem
import com.vk.profile.base.BaseProfileFragment
import com.vk.newsfeed.posting.PostingFragmentBuilder
import me.brasavel.appkit.utils.Dimens
import sova.api.ExtendedUserProfile
import sova.api.SimpleCallback
import sova.api.execute.GetWallWithProfile
import sova.api.execute.WallWithProfile
import sova.x.R
import sova.x.TextFormatter
import sova.x.api.e.FaveAddUserRequest
import sova.x.api.e.FaveRemoveUserRequest
import sova.x.api.friends.FriendsAdd
import sova.x.api.friends.FriendsDelete
import sova.x.fragments.ProfileDetailsFragment
import sova.x.fragments.gifts.ProfileGiftsFragment
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * A user's profile (the menu opens the signed-in user's own): the header, the user's status, info rows, the newest gifts
 * and the wall.
 */
open class ProfileFragment : BaseProfileFragment() {

    override fun sourceKey(): String = "id$uid"

    override fun wallSource(): String = "wall_user"

    override fun loadWallPosts(offset: Int) {
        // apiTask holds the running wall request, and both outcomes clear it before passing the
        // page or the error on. offset goes along to onWallLoaded so the page lands at its place.
        apiTask = GetWallWithProfile(uid, PAGE_SIZE, 0, 0, getWallCreator(), offset)
                .setCallback(object : SimpleCallback<WallWithProfile.Result>(this) {
                    override fun success(result: WallWithProfile.Result) {
                        apiTask = null
                        onWallLoaded(result, offset)
                    }

                    override fun onError(error: sova.api.ApiRequest2.ApiError) {
                        apiTask = null
                        this@ProfileFragment.onError(error)
                    }
                }).exec()
    }

    /**
     * Below the header: the user's birthday, city, mobile phone (a tap dials it) and site (a tap opens it), the
     * detailed information (all of the profile's data), the newest gifts (a tap opens them all), the row that opens the
     * post editor for the wall (when the user may post there), then the switch between all the wall's posts and the user's own.
     */
    override fun buildInfoItems() {
        // The profile must already be loaded. birthday and place are computed here for the
        // overview rows and again below for the details list.
        val p = profile!!
        birthday(p.bdate)?.let { infoItems.add(OverviewInfoItem(activity, R.drawable.ic_gift_24, it, null)) }
        place(p.city, p.country)?.let { infoItems.add(OverviewInfoItem(activity, R.drawable.ic_place_24, it, null)) }
        if (!p.mobilePhone.isNullOrEmpty()) infoItems.add(OverviewInfoItem(activity, R.drawable.ic_phone_56, p.mobilePhone, Runnable { dial(p.mobilePhone) }))
        if (!p.website.isNullOrEmpty()) infoItems.add(OverviewInfoItem(activity, R.drawable.ic_link_24, p.website, Runnable { LinkRouter.openLink(activity, p.website) }))
        val details = ArrayList<DetailsItem>()
        birthday(p.bdate)?.let { details.add(DetailsItem(getString(R.string.profile_info_birthday), it)) }
        if (!p.homeTown.isNullOrEmpty()) details.add(DetailsItem(getString(R.string.profile_info_home_town), p.homeTown))
        place(p.city, p.country)?.let { details.add(DetailsItem(getString(R.string.profile_info_city), it)) }
        // contacts is the index where the contact rows begin, just after birthday, home town and
        // city.
        val contacts = details.size
        if (!p.mobilePhone.isNullOrEmpty()) details.add(DetailsItem(getString(R.string.profile_info_mobile_phone), p.mobilePhone,
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + p.mobilePhone))))
        if (!p.homePhone.isNullOrEmpty()) details.add(DetailsItem(getString(R.string.profile_info_home_phone), p.homePhone,
                Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + p.homePhone))))
        if (!p.skype.isNullOrEmpty()) details.add(DetailsItem(getString(R.string.profile_info_skype), p.skype))
        if (!p.website.isNullOrEmpty()) details.add(DetailsItem(getString(R.string.profile_info_site), p.website,
                Intent(Intent.ACTION_VIEW, Uri.parse(p.website))))
        // The Contacts header is inserted only when a contact row was added. With a birthday and
        // city, contacts is 2; adding a phone and skype makes the size 4, so the header goes in at
        // 2, giving birthday, city, Contacts, phone, skype.
        if (details.size > contacts) details.add(contacts, DetailsItem(getString(R.string.profile_info_contacts), null, null, true, null, null))
        if (!p.bio.isNullOrEmpty()) details.add(DetailsItem(getString(R.string.profile_info_about), p.bio))
        // The details row appears only when the list has a row, and a tap hands over the whole
        // list with the full name.
        if (details.isNotEmpty()) {
            val showInfo = View.inflate(activity, R.layout.profile_show_info, null)
            showInfo.setOnClickListener { ProfileDetailsFragment.Builder(details, p.user.fullName).go(activity) }
            infoItems.add(ViewItem(showInfo))
        }
        val gifts = p.gifts
        if (gifts != null && gifts.isNotEmpty()) {
            val openGifts = Runnable { openGifts(p) }
            // The count is formatted by the default locale's NumberFormat, e.g. 1234 as "1,234" in
            // English, and the whole title goes through TextFormatter.processString.
            infoItems.add(ShowAllItem(activity, TextFormatter.processString(getString(R.string.profile_gifts) + "  /cFF909499"
                    + NumberFormat.getInstance().format(p.giftsCount) + "/e"), openGifts, true))
            val thumbs = LinearLayout(activity)
            thumbs.setPadding(Dimens.dp(16f), 0, Dimens.dp(16f), Dimens.dp(8f))
            for ((i, item) in gifts.withIndex()) {
                // Each thumb is 56dp square with an 8dp gap on its right. A gift without a thumb
                // gets an empty url, and i is its index in the list.
                thumbs.addView(ProfileViews.createImageThumb(activity, item.gift?.thumb ?: "", i),
                        LinearLayout.LayoutParams(Dimens.dp(56f), Dimens.dp(56f)).apply { rightMargin = Dimens.dp(8f) })
            }
            // A tap anywhere in the thumb row opens the same gift list as the title row.
            thumbs.setOnClickListener { openGifts.run() }
            infoItems.add(ViewItem(thumbs))
        }
        if (p.canPost) {
            // This reuses the show-info layout, swapping in the write-post text and icon.
            val writePost = View.inflate(activity, R.layout.profile_show_info, null)
            writePost.findViewById<TextView>(R.id.text).setText(R.string.profile_write_post)
            writePost.findViewById<android.widget.ImageView>(R.id.icon).setImageResource(R.drawable.ic_post_24)
            writePost.setOnClickListener { PostingFragmentBuilder.create(activity).forProfile(uid, p).go(activity) }
            infoItems.add(ViewItem(writePost))
        }
        (selector.findViewById<View>(R.id.profile_wall_owner_posts) as TextView).text = getString(R.string.wall_owners_posts, profile!!.user.firstName)
        selector.findViewById<View>(R.id.profile_wall_all_posts).isSelected = !ownerPostsOnly
        selector.findViewById<View>(R.id.profile_wall_owner_posts).isSelected = ownerPostsOnly
        infoItems.add(ViewItem(selector))
    }

    /** The user's gifts (ProfileGiftsFragment, "My gifts" on one's own profile), titled as its gift menu titles them. */
    private fun openGifts(p: ExtendedUserProfile) {
        val args = Bundle()
        args.putParcelable("user", p.user)
        args.putString("title", getString(R.string.gifts_of_placeholder, p.user.firstName))
        FragmentLauncher.start(ProfileGiftsFragment::class.java, args, activity)
    }

    /** A birthday "day.month[.year]" as a date in words, or null. */
    private fun birthday(bdate: String?): String? {
        // A null bdate gives null, and parts that are not numbers are dropped.
        val parts = bdate?.split(".")?.mapNotNull { it.toIntOrNull() } ?: return null
        if (parts.size < 2) return null
        // clear() zeroes the time fields. The month in bdate starts at 1, so one is subtracted.
        // Without a year, 2000 is used; as a leap year it keeps 29.2 on 29 February. For example,
        // "5.3.1990" becomes set(1990, 2, 5), shown as "5 March 1990", and "5.3" is shown as "5
        // March".
        val date = Calendar.getInstance().apply { clear(); set(if (parts.size > 2) parts[2] else 2000, parts[1] - 1, parts[0]) }.time
        return SimpleDateFormat(if (parts.size > 2) "d MMMM yyyy" else "d MMMM", Locale.getDefault()).format(date)
    }

    /**
     * ("Moscow", "Russia") gives "Moscow, Russia" and ("Moscow", null) gives "Moscow". When both
     * are null or empty the result is null, so no row is added.
     */
    private fun place(city: String?, country: String?): String? =
            listOf(city, country).filterNot { it.isNullOrEmpty() }.joinToString(", ").takeIf { it.isNotEmpty() }

    private fun dial(phone: String) {
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone")))
    }

    override fun addToFavorites() {
        FaveAddUserRequest(uid).setCallback(favoriteCallback(true, R.string.favorites_add_success)).wrapProgress(activity).exec()
    }

    override fun removeFromFavorites() {
        FaveRemoveUserRequest(uid).setCallback(favoriteCallback(false, R.string.favorites_remove_success)).wrapProgress(activity).exec()
    }

    /**
     * On success the new state is stored on the profile and the options menu is redrawn so its
     * favorites item matches. done is the string resource for the toast.
     */
    private fun favoriteCallback(favorite: Boolean, done: Int) = object : SimpleCallback<Any>(this) {
        override fun success(result: Any) {
            profile!!.isFavorite = favorite
            updateOptionsMenu()
            Toast.makeText(activity, done, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onButtonClick(v: View, tag: String) {
        // The base handling runs first, and here only the "add" tag sends or accepts a friend
        // request.
        super.onButtonClick(v, tag)
        if (tag == "add") addFriend()
    }

    /** The friendship menu: a request sent or a friend can be removed, a request received accepted. */
    override fun showOptions(b: View) {
        val menu = PopupMenu(activity, b)
        // Any other value, such as 0, leaves the menu empty, yet it is still shown. Item 2
        // (accept) adds the friend, and item 1 (cancel or remove) deletes.
        when (profile!!.commonCount) {
            1 -> menu.menu.add(0, 1, 0, R.string.profile_friend_cancel)
            2 -> menu.menu.add(0, 2, 0, R.string.profile_friend_accept)
            3 -> menu.menu.add(0, 1, 0, R.string.profile_friend_remove)
        }
        menu.setOnMenuItemClickListener {
            if (it.itemId == 2) addFriend() else removeFriend()
            true
        }
        menu.show()
    }

    private fun addFriend() {
        FriendsAdd(uid, null).setCallback(object : SimpleCallback<Int>(this) {
            override fun success(result: Int) {
                // 1: the request was sent, 2: a received request was accepted.
                profile!!.commonCount = if (result == 2) 3 else 1
                headerView.updateButtonVisibility(profile!!)
            }
        }).wrapProgress(activity).exec()
    }

    private fun removeFriend() {
        FriendsDelete(uid).setCallback(object : SimpleCallback<Int>(this) {
            override fun success(result: Int) {
                // Cancelling a request or removing a friend both return commonCount to 0, so no
                // friendship item remains.
                profile!!.commonCount = 0
                headerView.updateButtonVisibility(profile!!)
            }
        }).wrapProgress(activity).exec()
    }
}
