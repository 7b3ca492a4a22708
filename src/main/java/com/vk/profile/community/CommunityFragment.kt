/*
 * Shows a community's profile page and handles its actions. buildInfoItems turns the loaded
 * ExtendedUserProfile into the ordered infoItems rows, fills the detailsItems list that the info
 * row opens, then fills the counters and calls refreshList. The membership, favorites, status and
 * feed-hiding actions each send an API request. Their callbacks write the shared profile fields,
 * and for membership the Groups store too, then rebuild the list or reload the profile. groupId is
 * negated for the membership, status and admin calls and made absolute for favorites and stats.
 * onViewCreated must run before buildInfoItems, which updates the parallax that onViewCreated
 * creates.
 */
package com.vk.profile.community

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import com.vk.core.extensions.addItem
import com.vk.core.util.Screen
import com.vk.emoji.EmojiManager
import com.vk.music.dto.Playlist
import com.vk.music.view.adapter.ItemAdapter
import com.vk.music.view.adapter.ItemViewHolder
import com.vk.music.view.adapter.PlaylistBinder
import com.vk.navigation.FragmentLauncher
import com.vk.profile.adapter.AlbumPhotosAdapter
import com.vk.profile.adapter.GoodsAdapter
import com.vk.profile.adapter.PhotosAdapter
import com.vk.profile.adapter.PhotosFeedAdapter
import com.vk.profile.adapter.VideosAdapter
import com.vk.profile.adapter.items.AppButtonItem
import com.vk.profile.adapter.items.ProfileItem
import com.vk.profile.adapter.items.ExtraInfoItem
import com.vk.profile.adapter.items.OverviewInfoItem
import com.vk.profile.adapter.items.ShowAllItem
import com.vk.profile.adapter.items.ProfileHeaderItem
import com.vk.profile.adapter.items.TopicItem
import com.vk.profile.base.BaseProfileFragment
import com.vk.profile.ProfileViews.createTextRow
import com.vk.profile.data.DetailsItem
import com.vk.stats.AppUseTime
import com.vk.stats.StatsFragment
import com.vk.webapp.VkUiCommunityManageFragment
import java.text.NumberFormat
import me.brasavel.appkit.views.UsableRecyclerView
import sova.x.AlertDialogs.AlertDialogBuilder
import sova.x.GlobalText
import sova.x.ImagePickerActivity
import sova.x.R
import sova.x.TextFormatter
import sova.x.TimeUtils
import sova.api.ApiCallback
import sova.api.ApiRequest2
import sova.api.ExtendedUserProfile
import sova.api.SimpleCallback
import sova.app.cache.FeedCache
import sova.api.execute.GetWallWithProfile
import sova.api.execute.WallWithProfile
import sova.x.api.e.FaveAddGroupRequest
import sova.x.api.e.FaveRemoveGroupRequest
import sova.api.groups.JoinGroup
import sova.api.groups.LeaveGroup
import sova.x.auth.AuthSession
import sova.x.data.Groups
import sova.x.data.StatsTracker
import sova.x.fragments.friends.FriendsFragment
import sova.x.fragments.groupadmin.GroupAdminFragment
import android.app.Fragment
import com.vk.imageloader.view.VKImageView
import com.vk.music.fragment.PlaylistFragment
import com.vk.music.view.adapter.IdProvider
import com.vk.profile.adapter.items.MusicTrackItem
import com.vk.profile.adapter.items.ViewItem
import com.vk.profile.adapter.items.ProfileWidgetItem
import com.vk.profile.head.ProfileHeadView
import com.vk.stories.StoriesController
import me.brasavel.appkit.utils.Dimens
import sova.api.ApiCallback2
import sova.api.execute.UserProfileParser
import sova.app.cache.Cache
import sova.ui.holder.BaseHolder
import sova.x.AlertDialogs
import sova.x.Navigator
import sova.x.audio.AudioFacade
import sova.x.audio.player.PlayerState
import sova.x.auth.AuthUtils
import sova.x.fragments.ProfileDetailsFragment
import sova.x.fragments.WikiViewFragment
import sova.x.fragments.money.CreateTransferFragment
import sova.x.fragments.photos.PhotoListFragment
import android.widget.EditText
import com.vk.music.fragment.MusicFragment
import com.vk.newsfeed.posting.PostingFragmentBuilder
import com.vk.profile.ProfileViews.createCounterThumb
import sova.x.api.newsfeed.AddBanRequest
import sova.x.api.newsfeed.DeleteBanRequest
import sova.x.api.status.StatusSetRequest
import sova.x.fragments.discussions.BoardTopicsFragment
import com.vk.common.links.LinkRouter
import sova.x.fragments.userlist.GroupMembersListFragment
import sova.x.fragments.videos.VideosFragment

open class CommunityFragment : BaseProfileFragment() {

    /**
     * Set in onViewCreated and read by buildInfoItems. Reading it before the view exists throws,
     * because it is lateinit.
     */
    lateinit var parallax: CommunityParallax

    /**
     * The key is "club" followed by groupId as it stands; for example, groupId -5 gives "club-5".
     */
    final override fun sourceKey(): String {
        return "club" + groupId
    }

    final override fun wallSource(): String {
        return "wall_group"
    }

    /**
     * Counts the rows the info adapter currently holds, not the rows in infoItems.
     */
    final override fun infoItemCount(): Int {
        return infoAdapter.itemCount
    }

    /**
     * Empty, because the header is built as row 0 of infoItems by buildInfoItems.
     */
    final override fun initHeader() {}

    /**
     * Favorites take the absolute id, so -5 becomes 5. On success isFavorite is set first. The
     * menu refresh and the toast run only if the fragment had an activity when the request was
     * sent, since that local is captured at call time.
     */
    final override fun addToFavorites() {
        val activity = activity
        FaveAddGroupRequest(Math.abs(groupId)).setCallback(object : ApiCallback2<Any>(activity) {
            override fun onResult(o: Any) {
                profile!!.isFavorite = true
                if (activity != null) {
                    updateOptionsMenu()
                    Toast.makeText(activity, R.string.favorites_add_success, Toast.LENGTH_SHORT).show()
                }
            }
        }).wrapProgress(activity).exec()
    }

    /**
     * Works like addToFavorites, except that success clears isFavorite and shows the removal
     * toast.
     */
    final override fun removeFromFavorites() {
        val activity = activity
        FaveRemoveGroupRequest(Math.abs(groupId)).setCallback(object : ApiCallback2<Any>(activity) {
            override fun onResult(o: Any) {
                profile!!.isFavorite = false
                if (activity != null) {
                    updateOptionsMenu()
                    Toast.makeText(activity, R.string.favorites_remove_success, Toast.LENGTH_SHORT).show()
                }
            }
        }).wrapProgress(activity).exec()
    }

    final override fun showStats() {
        StatsFragment.StatsFragmentBuilder().forGroup(Math.abs(groupId)).go(activity)
    }

    /**
     * Runs after the base class has handled the tag, and unknown tags do nothing here. "join" asks
     * for sure membership and "join_unsure" for unsure, which joinGroupRequest turns into member
     * status 1 or 2.
     */
    final override fun onButtonClick(v: View, tag: String) {
        super.onButtonClick(v, tag)
        when (tag) {
            "event_options" -> showEventMenu(v)
            "join_unsure" -> joinGroupRequest(false)
            "join" -> joinGroupRequest(true)
            "leave" -> confirmLeaveGroup()
            "photo" -> {
                // Started with startActivity rather than for a result, so no picked image comes
                // back to this fragment.
                val i = Intent(activity, ImagePickerActivity::class.java)
                i.putExtra("option", 0)
                startActivity(i)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Built after the base class has created toolbar, content and list. buildInfoItems later
        // calls update on it and sets isExpanded.
        parallax = CommunityParallax(toolbar, null, content, list)
        parallax.attach()
    }

    /**
     * The popup's items depend on memberStatus. Statuses 1 and 2 offer leave or the event
     * decision, plus feed hiding. Status 4 offers cancelling the request. Status 5 offers
     * accepting, with a sure and an unsure choice when type is 1, and declining. Any other status
     * shows an empty menu. Item ids: 3 leave, 4 event menu, 5 sure join, 6 unsure join, 10 toggle
     * feed hiding.
     */
    final override fun showOptions(b: View) {
        val menu = PopupMenu(activity, b)
        if (profile!!.memberStatus == 1 || profile!!.memberStatus == 2) {
            val actionString: Int
            val actionType: Int
            // For example, a type 1 community whose start time is still ahead gets the decision
            // item (id 4) instead of leave (id 3).
            if (profile!!.type == 1 && profile!!.eventStartTime > TimeUtils.now()) {
                actionString = R.string.event_change_decision
                actionType = 4
            } else {
                // Type 2 reads as unsubscribe, but it still uses id 3 and the same leave path.
                if (profile!!.type == 2) {
                    actionString = R.string.profile_unsubscribe
                } else {
                    actionString = R.string.leave_group
                }
                actionType = 3
            }
            menu.addItem(actionType, actionString)
            // The label follows isHiddenFromFeed. Id 10 calls toggleNewsHidden, which flips that
            // flag on success.
            val s = if (profile!!.isHiddenFromFeed)
                getString(R.string.show_user_news, getString(R.string.group_s))
            else
                getString(R.string.hide_user_news, getString(R.string.group_s))
            menu.menu.add(0, 10, 0, s)
        } else if (profile!!.memberStatus == 4) {
            menu.addItem(3, R.string.profile_friend_cancel)
        } else if (profile!!.memberStatus == 5) {
            if (profile!!.type == 1) {
                menu.addItem(5, R.string.group_event_join)
                menu.addItem(6, R.string.group_event_join_unsure)
            } else {
                menu.addItem(5, R.string.group_inv_accept)
            }
            // Declining an invitation reuses id 3, so it goes through confirmLeaveGroup like
            // leaving.
            menu.addItem(3, R.string.group_inv_decline)
        }
        // These ids must match the ones added above. Unknown ids do nothing but are still reported
        // as handled by returning true.
        menu.setOnMenuItemClickListener {
            when (it.itemId) {
                3 -> confirmLeaveGroup()
                4 -> showEventMenu(b)
                5 -> joinGroupRequest(true)
                6 -> joinGroupRequest(false)
                10 -> toggleNewsHidden()
            }
            true
        }
        menu.show()
    }

    /**
     * Nothing is added before the profile loads, not even the base menu, so the menu must be
     * rebuilt once the profile is there.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        if (profile == null) {
            return
        }
        super.onCreateOptionsMenu(menu, inflater)
        // Block, report and call are hidden on every community page.
        menu.findItem(R.id.block).isVisible = false
        menu.findItem(R.id.report).isVisible = false
        menu.findItem(R.id.call).isVisible = false
        // A deactivated community keeps only a leave entry, and only when memberStatus is 1.
        if (profile!!.isDeactivated()) {
            menu.findItem(R.id.edit_group).isVisible = false
            menu.findItem(R.id.invite).isVisible = false
            if (profile!!.memberStatus == 1) {
                menu.add(0, R.id.delete, 0, R.string.leave_group)
            }
        } else {
            // Editing needs an admin level above 0. Inviting needs a type other than 2, plus
            // access type 0 or admin rights.
            menu.findItem(R.id.edit_group).isVisible = profile!!.adminLevel > 0
            menu.findItem(R.id.invite).isVisible = profile!!.type != 2 && (profile!!.accessType == 0 || profile!!.adminLevel > 0) || false
        }
    }

    /**
     * Handles the community entries and still passes every item to the base class, whose result is
     * returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit_group -> {
                // With the VK UI setting on, management opens the web UI fragment. Otherwise
                // GroupAdminFragment gets the level, title, negated id, type and access type in a
                // Bundle.
                if (AuthSession.get().isVkUiEnabled()) {
                    VkUiCommunityManageFragment.Builder(-groupId).go(activity)
                } else {
                    val args = Bundle()
                    args.putInt("level", profile!!.adminLevel)
                    args.putString("title", profile!!.user.fullName)
                    args.putInt("id", -groupId)
                    args.putInt("type", profile!!.type)
                    args.putInt("access", profile!!.accessType)
                    FragmentLauncher.start(GroupAdminFragment::class.java, args, activity)
                }
            }
            // The friends picked in multi-select come back with request code 3903.
            R.id.invite -> FriendsFragment.Builder().multiSelect().startFragmentForResult(this, 3903)
            R.id.delete -> confirmLeaveGroup()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The usage-time section is closed before the base pause and opened after the base resume, so
     * it spans only the time the fragment is resumed.
     */
    override fun onPause() {
        AppUseTime.closeSection(AppUseTime.Section.club)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        AppUseTime.openSection(AppUseTime.Section.club)
    }

    /**
     * Ids: 1 is sure join, 2 is unsure join, and 3 is leave, shown only for status 1 or 2. The
     * listener sends id 3 to confirmLeaveGroup; of the others, only id 1 counts as sure.
     */
    private fun showEventMenu(v: View) {
        val menu = PopupMenu(activity, v)
        menu.menu.add(0, 1, 0, R.string.group_event_join)
        menu.menu.add(0, 2, 0, R.string.group_event_join_unsure)
        if (profile!!.memberStatus == 1 || profile!!.memberStatus == 2) {
            menu.menu.add(0, 3, 0, R.string.leave_group)
        }
        menu.setOnMenuItemClickListener { item ->
            if (item.itemId == 3) {
                confirmLeaveGroup()
                return@setOnMenuItemClickListener true
            }
            joinGroupRequest(item.itemId == 1)
            true
        }
        menu.show()
    }

    /**
     * Leaves at once when access type is 0 or only a request is pending (status 4). Otherwise it
     * asks first, with the closed-community warning, and leaves only on yes.
     */
    private fun confirmLeaveGroup() {
        if (profile!!.accessType == 0 || profile!!.memberStatus == 4) {
            leaveGroupRequest()
            return
        }
        AlertDialogBuilder(activity)
                .setTitle(R.string.leave_group)
                .setMessage(R.string.leave_closed_group_confirm)
                .setPositiveButton(R.string.yes, DialogInterface.OnClickListener { dialog, which ->
                    leaveGroupRequest()
                })
                .setNegativeButton(R.string.no, null)
                .show()
    }

    /**
     * On success the status becomes 0 and is written to the Groups store before the list is
     * rebuilt. Every error shows the same generic dialog.
     */
    private fun leaveGroupRequest() {
        LeaveGroup(-groupId).setCallback(object : ApiCallback<Any>() {
            override fun success() {
                // Checked before the status is overwritten, because after that it is always 0.
                // Status 5 forces a Groups reload.
                if (profile!!.memberStatus == 5) {
                    Groups.reload(true)
                }
                profile!!.memberStatus = 0
                Groups.setMemberStatus(-groupId, profile!!.memberStatus)
                refreshList()
            }

            override fun onError(error: ApiRequest2.ApiError) {
                AlertDialogBuilder(activity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.err_text)
                        .setPositiveButton(R.string.ok, null)
                        .show()
            }

        }).wrapProgress(activity).exec()
    }

    /**
     * The second argument is the negation of sure, so sure=false sends an unsure join.
     */
    private fun joinGroupRequest(sure: Boolean) {
        JoinGroup.create(-groupId, !sure).setCallback(object : ApiCallback<Any>() {
            override fun success() {
                // A join made while the fragment has a "from_post" argument is counted as a unique
                // event, with that argument as post_ids.
                if (arguments.containsKey("from_post")) {
                    StatsTracker.event("subscription_from_post").unique().important()
                            .put("post_ids", arguments.getString("from_post")).commit()
                }
                if (profile!!.memberStatus == 5) {
                    Groups.reload(true)
                }
                // The new status is 1 for sure and 2 for unsure when access type is 0. When it is
                // not 0, a non-admin who was not invited gets 4, a pending request, while an
                // invited user (5) or an admin gets 1 or 2. For example, access 1, status 0, admin
                // level 0 and sure gives 4.
                val state = if (sure) 1 else 2
                if (profile!!.accessType != 0) {
                    profile!!.memberStatus = if (profile!!.memberStatus != 5 && profile!!.adminLevel <= 0)
                        4
                    else
                        state
                } else {
                    profile!!.memberStatus = state
                }
                // The Groups store gets the same status as the profile before the list is rebuilt.
                Groups.setMemberStatus(-groupId, profile!!.memberStatus)
                refreshList()
            }

            override fun onError(error: ApiRequest2.ApiError) {
                // Error code 15 shows the blacklist message; any other error shows the generic
                // text.
                AlertDialogBuilder(activity)
                        .setTitle(R.string.error)
                        .setMessage(if (error.code == 15) R.string.page_blacklist else R.string.err_text)
                        .setPositiveButton(R.string.ok, null)
                        .show()
            }
        }).wrapProgress(activity).exec()
    }

    /**
     * apiTask holds the running request and is cleared on success, before onWallLoaded gets the
     * result together with the same offset.
     */
    final override fun loadWallPosts(offset: Int) {
        apiTask = GetWallWithProfile(groupId, 25, 25, 15, getWallCreator(), offset)
                .setCallback(object : SimpleCallback<WallWithProfile.Result>(this) {
                    override fun success(result: WallWithProfile.Result) {
                        apiTask = null
                        onWallLoaded(result, offset)
                    }
                })
                .exec()
    }

    /**
     * Does nothing until the profile is loaded, and needs onViewCreated to have run first, because
     * it uses parallax, selector and list. The rows are built in a fixed order: header,
     * invitation, deactivation note, status, event facts, members, about, money, info, wiki, site,
     * widget, app buttons, section previews, extra info, counters, posting, ban note, wall
     * selector. Shapes are bit flags: 2 marks the first row of a group, 4 the last row, 6 a row
     * that is both, and 1 is given to other rows.
     */
    final override fun buildInfoItems() {
        if (profile == null)
            return

        // Admin means level 2 or more. When the type is not 2 and all posts are visible, wallMode
        // 1 takes admin away.
        isAdmin = profile!!.adminLevel >= 2
        var menuBlacklisted =
                profile!!.wallMode == 1

        if (profile!!.type != 2 && profile!!.canSeeAllPosts) {
            isAdmin = isAdmin && !menuBlacklisted
        }

        parallax.update()

        // Expanded only when there is a cover and the page is neither on a tablet nor embedded.
        parallax.isExpanded = profile!!.hasCover() && !isTablet and !isEmbedded()

        // Owner-only posts are preselected in preview mode when the community does not show all
        // posts, and the two selector buttons mirror this flag.
        ownerPostsOnly = !profile!!.showAllPosts && isPreviewMode()
        selector.findViewById<View>(R.id.profile_wall_all_posts).isSelected = !ownerPostsOnly
        selector.findViewById<View>(R.id.profile_wall_owner_posts).isSelected = ownerPostsOnly

        // Rebuilt from scratch on every call, so the rows appended below never pile up across
        // reloads.
        infoItems.clear()

        // The header is always row 0. Its binder hands its view to the parallax and, unless the
        // page is embedded on a phone, posts a change for row 0 so the header rebinds after the
        // current layout pass.
        val mainInfoItem = ProfileHeaderItem(profile!!, headerType, btnClickListener).apply {
            setShowDivider(headerType == 1)
            binder = {
                parallax.headerView = it
                if (!isEmbedded() || isTablet) {
                    list.post { infoAdapter.notifyItemChanged(0) }
                }
            }
        }
        infoItems.add(mainInfoItem)

        // Приглашение в группу
        if (profile!!.inviter != null) {
            val view = View.inflate(activity, R.layout.profile_group_invited, null)
            // Type 0 takes the community wording and other types the event wording, each chosen by
            // the inviter's gender. The inviter goes in as a mention, so uid 7 gives "[id7|" plus
            // the full name plus "]".
            view.findViewById<TextView>(R.id.text).text = GlobalText.formatLinks(getString(
                    if (profile!!.type == 0)
                        (if (profile!!.inviter.female) R.string.group_inviter_f else R.string.group_inviter_m)
                    else
                        (if (profile!!.inviter.female) R.string.group_inviter_event_f else R.string.group_inviter_event_m),
                    "[id" + profile!!.inviter.uid + "|" + profile!!.inviter.fullName + "]"), 2)
            view.findViewById<TextView>(R.id.accept).setText(if (profile!!.type == 0) R.string.group_inv_accept else R.string.group_inv_event_positive)
            view.findViewById<View>(R.id.accept).setOnClickListener { joinGroupRequest(true) }
            view.findViewById<View>(R.id.reject).setOnClickListener { confirmLeaveGroup() }

            val group_invite = object : ViewItem(view) {}
            infoItems.add(group_invite)
            // The divider moves from the header to the invitation row, so only the lower of the
            // two draws one.
            mainInfoItem.setShowDivider(false)
            group_invite.setShowDivider(true)
        }

        // Only Deleted and Banned produce a text row; any other deactivation adds nothing here.
        if (profile!!.isDeactivated()) {
            var deactivated: String? = null
            if (profile!!.deactivation == ExtendedUserProfile.Deactivated.Deleted) {
                deactivated = getString(R.string.group_inactive_deleted)
            } else if (profile!!.deactivation == ExtendedUserProfile.Deactivated.Banned) {
                deactivated = getString(R.string.group_inactive_banned)
            }
            if (!TextUtils.isEmpty(deactivated)) {
                infoItems.add(ViewItem(createTextRow(context, isTablet, deactivated!!)))
            }
        }

        // The status row is only for admins (level 2 and up) of an active community. An empty
        // status shows the change prompt instead of text.
        if (profile!!.adminLevel >= 2 && !profile!!.isDeactivated()) {
            val statusItem = OverviewInfoItem(activity, R.drawable.ic_message_24,
                    if (TextUtils.isEmpty(profile!!.activity))
                        getString(R.string.change_status)
                    else
                        EmojiManager.getInstance(activity).replaceEmoji(profile!!.activity),
                    null
            )

            // A status with audio plays it when tapped. Otherwise editing is offered when groupId
            // equals the signed-in id or the page is not in preview mode. In any other case the
            // row does nothing when tapped.
            if (profile!!.statusAudio != null) {
                statusItem.onClick = Runnable { playStatusAudio() }
            } else if (groupId == AuthSession.get().getUid() || !isPreviewMode() && profile!!.adminLevel >= 2) {
                statusItem.onClick = Runnable { editStatus() }
            }
            infoItems.add(statusItem)
        }

        // Type 1 adds event rows: the start date, worded as past when the start is not ahead, and
        // the place.
        if (profile!!.type == 1) {
            if (profile!!.eventStartTime > 0) {
                val s: String
                if (profile!!.eventStartTime > TimeUtils.now()) {
                    s = TimeUtils.langDate(profile!!.eventStartTime)
                } else {
                    s = getString(R.string.profile_event_past, TimeUtils.langDate(profile!!.eventStartTime))
                }
                infoItems.add(OverviewInfoItem(activity, R.drawable.ic_recent_24, s, null))
            }

            if (!TextUtils.isEmpty(profile!!.city)) {
                var run: Runnable? = null
                // When latitude is exactly -9000.0, no action is attached and the place row cannot
                // be tapped.
                if (profile!!.latitude != -9000.0) {
                    run = Runnable {
                        // The point is given both as position and as query; for example, 55.7 and
                        // 37.6 give geo:55.7,37.6?q=55.7,37.6.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + profile!!.latitude + "," + profile!!.longitude
                                + "?q=" + profile!!.latitude + "," + profile!!.longitude)))
                    }
                }
                infoItems.add(OverviewInfoItem(activity, R.drawable.ic_place_24,
                        profile!!.city, run))
            }
        }
        // The row shows the total members. A second line counts friends who are members, when that
        // counter is present and positive. Up to three friend photos are attached, and tapping
        // opens the members list.
        if (profile!!.getCounter("members") > 0) {
            val membersCount = profile!!.getCounter("members")
            val friendsMembersCount = if (profile!!.counters.containsKey("friends_members")) profile!!.getCounter("friends_members") else 0
            var s = resources.getQuantityString(R.plurals.profile_members, membersCount, membersCount)
            if (friendsMembersCount > 0) {
                s += "\n" + resources.getQuantityString(R.plurals.profile_friends, friendsMembersCount, friendsMembersCount)
            }
            val membersItem = OverviewInfoItem(activity, R.drawable.ic_users_24, TextFormatter.processString(s), Runnable { openMembers(groupId) })
            if (profile!!.friends.size > 0) {
                // The range runs from 0 to min(size, 3) - 1 inclusive, so 5 friends give indexes
                // 0, 1 and 2, and 2 friends give 0 and 1.
                for (i in 0..Math.min(profile!!.friends.size, 3) - 1) {
                    membersItem.photoUrls.add(profile!!.friends[i].photo)
                }
            }
            infoItems.add(membersItem)
        }

        if (!TextUtils.isEmpty(profile!!.about)) {
            infoItems.add(OverviewInfoItem(activity, R.drawable.ic_note_24,
                    EmojiManager.getInstance(activity).replaceEmoji(GlobalText.formatLinks(profile!!.about, 2)), null))
        }

        // The money row needs permission to send to this id, receiver info that is present and
        // allows sending, and a page that is not in preview mode.
        val allowMoneyTransferShowSend = AuthUtils.canSendMoneyTo(groupId) && profile!!.moneyReceiverInfo != null
                && profile!!.moneyReceiverInfo.canSend()
        if (!isPreviewMode() && allowMoneyTransferShowSend) {
            val moneyTransferSend = View.inflate(activity, R.layout.profile_show_info, null)
            moneyTransferSend.id = R.id.profile_btn_send_money
            val text = moneyTransferSend.findViewById<View>(R.id.text) as TextView
            text.text = getString(R.string.money_transfer_send_money)
            val imageView = moneyTransferSend.findViewById<View>(R.id.icon) as ImageView
            imageView.setImageResource(R.drawable.ic_money_transfer_24)
            moneyTransferSend.setOnClickListener { openMoneyTransfer() }
            infoItems.add(ViewItem(moneyTransferSend))
        }

        // Opens the detailsItems list, which is filled further down. It is kept in hideDetails so
        // it can be removed near the end if that list turns out empty, and it is never added for a
        // deactivated community.
        val showInfoItem = View.inflate(activity, R.layout.profile_show_info, null)
        showInfoItem.setOnClickListener { showDetails(detailsItems) }
        var hideDetails: ProfileItem? = null
        if (!profile!!.isDeactivated()) {
            hideDetails = ViewItem(showInfoItem)
            infoItems.add(hideDetails)
        }

        // With no wikiPage, ?. yields null, which TextUtils treats as empty, so no row is added.
        if (!TextUtils.isEmpty(profile!!.wikiPage?.title)) {
            val wiki = View.inflate(activity, R.layout.profile_show_info, null)
            wiki.id = R.id.profile_wiki
            val text = wiki.findViewById<View>(R.id.text) as TextView
            text.text = profile!!.wikiPage.title
            val imageView = wiki.findViewById<View>(R.id.icon) as ImageView
            imageView.setImageResource(R.drawable.ic_post_24)
            wiki.setOnClickListener { openWiki() }
            infoItems.add(ViewItem(wiki))
        }
        if (!TextUtils.isEmpty(profile!!.website)) {
            val site = View.inflate(activity, R.layout.profile_show_info, null)
            site.id = R.id.profile_website
            val text = site.findViewById<View>(R.id.text) as TextView
            text.text = profile!!.website
            val imageView = site.findViewById<View>(R.id.icon) as ImageView
            imageView.setImageResource(R.drawable.ic_link_24)
            site.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("vklink://view/?" + profile!!.website)))
            }
            infoItems.add(ViewItem(site))
        }

        // The widget row, if any, comes after the site row and before the app buttons.
        addCustomItems()
        // App buttons come from locations, and a divider is turned on for the row just before the
        // first of them.
        val sourceItemsCount = profile!!.locations.size
        for (i in 0..sourceItemsCount - 1) {
            if (i == 0 && infoItems.size > 0) {
                infoItems[infoItems.size - 1].setShowDivider(true)
            }
            val section = profile!!.locations[i]
            val linkItem = AppButtonItem(section.id, section.title, groupId)
            // The first entry's company value is the default image; the loop below may replace it.
            if (section.cities.size > 0) {
                linkItem.imageUrl = section.cities[0].company
            }
            // Первое изображение не уже 24dp
            for (j in section.cities.indices) {
                // The first entry whose startYear reaches Screen.dp(24) wins and the loop stops.
                // If none reaches it, the default from above stays.
                if (section.cities[j].startYear >= Screen.dp(24)) {
                    linkItem.imageUrl = section.cities[j].company
                    break
                }
            }
            infoItems.add(linkItem)
        }

        // Shapes for the rows built so far: all get 1, then the first gets 2 and the last gets 4,
        // or a lone row gets 6. Section rows added later set their own shapes.
        loaded = true
        for (item in infoItems) {
            item.setShape(1)
        }
        if (infoItems.size == 1) {
            infoItems[0].setShape(6)
        } else {
            infoItems[0].setShape(2)
            infoItems[infoItems.size - 1].setShape(4)
        }

        // Filled here, after the info row that opens it, because its click reads the list only
        // when tapped.
        detailsItems.clear()
        if (!TextUtils.isEmpty(profile!!.activity)) {
            detailsItems.add(DetailsItem(getString(R.string.status), profile!!.activity))
            // A status entry, when present, is always first and starts with shape 6.
            detailsItems[0].shape = 6
        }
        if (profile!!.about != null && profile!!.about.length > 0)
            detailsItems.add(DetailsItem(getString(R.string.group_descr), profile!!.about, null as Intent?))
        if (profile!!.website != null && profile!!.website.length > 0)
            detailsItems.add(DetailsItem(getString(R.string.group_site), profile!!.website,
                    Intent(Intent.ACTION_VIEW, Uri.parse("vklink://view/?" + profile!!.website))))
        if (profile!!.eventStartTime > 0)
            detailsItems.add(DetailsItem(getString(R.string.group_start_date), TimeUtils.langDate(profile!!.eventStartTime), null as Intent?))
        if (profile!!.eventEndTime > 0)
            detailsItems.add(DetailsItem(getString(R.string.group_end_date), TimeUtils.langDate(profile!!.eventEndTime), null as Intent?))
        if (profile!!.city != null && profile!!.city.length > 0) {
            var intent: Intent? = null
            if (profile!!.latitude != -9000.0) {
                intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + profile!!.latitude + "," + profile!!.longitude + "?q="
                        + profile!!.latitude + "," + profile!!.longitude))
            }
            detailsItems.add(DetailsItem(getString(if (profile!!.type == 1) R.string.group_event_location else R.string.group_place),
                    profile!!.city, intent))
        }
        // Link and contact groups each start with a header entry (isHeader true), and the shape
        // pass below relies on that.
        if (profile!!.links != null && profile!!.links.size > 0) {
            detailsItems.add(DetailsItem(getString(R.string.group_links), null, null, true, null, null))
            run {
                for (i in profile!!.links) {
                    detailsItems.add(DetailsItem(null, i.title, i.description, false,
                            Intent(Intent.ACTION_VIEW, Uri.parse("vklink://view/?" + i.url)), i.photo))
                }
            }
        }
        if (profile!!.contacts != null && profile!!.contacts.size > 0) {
            detailsItems.add(DetailsItem(getString(R.string.group_contacts), null, null, true, null, null))
            for (i in profile!!.contacts) {
                if (i.user != null) {
                    val s: String?
                    val dp = !TextUtils.isEmpty(i.phone)
                    val dc = !TextUtils.isEmpty(i.email)
                    // Phone and email are joined by a newline when both exist; if only one exists
                    // it stands alone, and with neither the subtitle is null.
                    if (!dp && !dc) {
                        s = null
                    } else {
                        s = (if (dp) i.phone + (if (dc) "\n" else "") else "") + (if (dc) i.email else "")
                    }
                    detailsItems.add(DetailsItem(null, i.user.fullName, i.role, s, false,
                            Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://profile/" + i.user.uid)), i.user.photo))
                } else {
                    detailsItems.add(DetailsItem(null, i.email, i.role, false,
                            Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + i.email)), "http://vk.com/images/contact_50.gif"))
                }
            }
        }
        // Each header gets 2 and closes the entry before it with 4, keeping bit 2 when that entry
        // already had it. The last entry is closed the same way. For example, a status at 6
        // followed by a header stays 6.
        if (!detailsItems.isEmpty()) {
            for (i in detailsItems.indices) {
                if (detailsItems[i].isHeader) {
                    detailsItems[i].shape = 2
                    if (i > 0) {
                        val prev = detailsItems[i - 1]
                        if ((prev.shape and 2) == 2) {
                            prev.shape = prev.shape or 4
                        } else {
                            prev.shape = 4
                        }
                    }
                }
            }
            val last = detailsItems[detailsItems.size - 1]
            if ((last.shape and 2) == 2) {
                last.shape = last.shape or 4
            } else {
                last.shape = 4
            }
        }

        // Every section below sets this to its last row, so after all sections it holds the last
        // row of the latest one, which gets 4 when no counters row follows.
        var firstAdapter: ProfileItem? = null

        // Market runs only when its counter is present and positive and goods are non-empty. Like
        // the sections after it, it adds a label row with shape 2 and a content row with shape 4.
        if ((profile!!.counters.containsKey("market") && profile!!.getCounter("market") > 0) && hasBlock(5)) {
            // Market
            val showMarketRunnable = Runnable { openSection(5) }
            // The count is formatted with the default locale's grouping and placed in
            // TextFormatter's /c…/e markup after two spaces.
            val title = TextFormatter.processString(getString(R.string.goods) + "  /cFF909499"
                    + NumberFormat.getInstance().format(profile!!.getCounter("market")) + "/e")
            val marketLabel = ShowAllItem(activity, title, showMarketRunnable, true).apply {
                buttonClick = showMarketRunnable
                setShape(2)
                buttonText = getString(R.string.show_all)
            }
            infoItems.add(marketLabel)

            val feedView = View.inflate(activity, R.layout.profile_market_feed, null) as UsableRecyclerView
            val adapter = GoodsAdapter(
                    profile!!.goods,
                    feedView,
                    profile!!.getCounter("market")
            )

            // A horizontal strip with 8dp after every item, including the last.
            feedView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            feedView.adapter = adapter
            feedView.clipToPadding = false
            feedView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.right = me.brasavel.appkit.utils.Dimens.dp(8f)
                }
            })
            val market = ViewItem(feedView)
            market.setShape(4)
            infoItems.add(market)
            firstAdapter = market
        }

        // Photos
        if ((profile!!.counters.containsKey("photos") && profile!!.getCounter("photos") > 0) && hasBlock(1)) {
            profile!!.getCounter("photos")
            val showPhotosRunnable = Runnable { openSection(1) }
            // With a photoAlbum, the label shows its title and count and its tap opens the albums.
            // Without one, it shows the all-photos text with count 0.
            val photosLabelText = if (profile!!.photoAlbum != null) profile!!.photoAlbum.title else getString(R.string.all_photos)
            val photosLabelCount = if (profile!!.photoAlbum != null) profile!!.photoAlbum.count else 0
            val photosLabel = ShowAllItem(activity, TextFormatter.processString(TextFormatter.escape(photosLabelText) + "  /cFF909499"
                    + NumberFormat.getInstance().format(photosLabelCount) + "/e"),
                    Runnable { openAlbums() },
                    true
            ).apply {
                buttonClick = showPhotosRunnable
                setShape(2)
                buttonText = getString(R.string.all_albums)
            }
            infoItems.add(photosLabel)


            val feedView = View.inflate(activity, R.layout.profile_photo_feed, null) as UsableRecyclerView
            // The album adapter is used when a photoAlbum exists, otherwise the plain photo
            // adapter.
            val adapter: PhotosFeedAdapter = if (profile!!.photoAlbum != null)
                AlbumPhotosAdapter(profile!!.photos, feedView)
            else
                PhotosAdapter(profile!!.photos, feedView)

            feedView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            feedView.adapter = adapter
            feedView.clipToPadding = false
            feedView.isFocusable = false
            feedView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.right = me.brasavel.appkit.utils.Dimens.dp(3f)
                }
            })
            firstAdapter = ViewItem(feedView).apply {
                setShape(4)
            }
            infoItems.add(firstAdapter)

            // The photo strip has a fixed height of 120dp; the video strip below uses 160dp.
            val height = me.brasavel.appkit.utils.Dimens.dp(120f)
            feedView.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
            )
        }

        // Video
        if (hasBlock(4)) {
            // The count comes from the "videos" counter, while the strip shows the profile's
            // videos list, so the two are separate values.
            val showVideoLabel = ShowAllItem(activity,
                    TextFormatter.processString(getString(R.string.videos) + "  /cFF909499"
                            + NumberFormat.getInstance().format(profile!!.getCounter("videos")) + "/e"),
                    Runnable { openSection(4) },
                    true
            ).apply {
                setShape(2)
            }
            infoItems.add(showVideoLabel)

            val adapter = VideosAdapter(profile!!.videos)

            val feedView = View.inflate(activity, R.layout.profile_photo_feed, null) as UsableRecyclerView
            feedView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            feedView.adapter = adapter
            // The selector is drawn over the thumbnails rather than behind them.
            feedView.setDrawSelectorOnTop(true)
            feedView.clipToPadding = false
            feedView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.right = me.brasavel.appkit.utils.Dimens.dp(16f)
                }
            })
            val vi = ViewItem(feedView)
            vi.setShape(4)
            infoItems.add(vi)
            firstAdapter = vi
            val height = me.brasavel.appkit.utils.Dimens.dp(160f)
            feedView.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
            )
        }

        // Topics
        if (hasBlock(2)) {
            // Label
            val showBoardsRunnable = Runnable { openSection(2) }
            val topicsLabel = ShowAllItem(activity,
                    TextFormatter.processString(getString(R.string.topics) + "  /cFF909499"
                            + NumberFormat.getInstance().format(profile!!.getCounter("topics")) + "/e"),
                    showBoardsRunnable,
                    true
            ).apply {
                setShape(2)
            }
            infoItems.add(topicsLabel)

            // One TopicItem per subscriptions entry, each with shape 1 until the last one is
            // closed below.
            for (board in profile!!.subscriptions) {
                val infoItem = TopicItem(profile!!, groupId, board).apply {
                    setShape(1)
                }
                infoItems.add(infoItem)
                firstAdapter = infoItem
            }
            // hasBlock(2) ensures the list is not empty, so firstAdapter here is the last topic
            // row.
            firstAdapter?.setShape(4)
        }

        // Music
        if (hasBlock(3)) {
            // Playlists take priority: with any playlist a horizontal playlist strip is shown,
            // otherwise single track rows.
            if (profile!!.playlists != null && !profile!!.playlists.isEmpty()) {
                val music = ShowAllItem(activity,
                        TextFormatter.processString(getString(R.string.music)),
                        Runnable { openSection(3) },
                        true
                ).apply {
                    setShape(2)
                }

                infoItems.add(music)

                val adapter = ItemAdapter.AdapterBuilder<Playlist>(activity.layoutInflater)
                        .setLayout(R.layout.music_playlist_item2)
                        .setBinder(PlaylistBinder())
                        .setClickListener(ItemViewHolder.ItemClickListener<Playlist> { view, playlist, _ ->
                            PlaylistFragment.Builder(playlist).go(view.context)
                        })
                        .setIdProvider(IdProvider<Playlist> { playlist -> playlist.id.toLong() })
                        .build()
                // Stable ids come from the IdProvider, which widens each playlist id to Long.
                adapter.setHasStableIds(true)

                val feedView = View.inflate(activity, R.layout.profile_playlists_feed, null) as RecyclerView

                feedView.setHasFixedSize(true)
                feedView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                feedView.adapter = adapter
                // Nested scrolling is turned off so the strip does not take part in the outer
                // list's vertical scrolling.
                feedView.isNestedScrollingEnabled = false

                adapter.setItems(profile!!.playlists)
                val playlists = ViewItem(feedView)
                playlists.setShape(4)
                infoItems.add(playlists)
                firstAdapter = playlists
            } else {
                val showMusicRunnable = Runnable { openSection(3) }
                val musicLabel = ShowAllItem(activity,
                        TextFormatter.processString(getString(R.string.music) + "  /cFF909499"
                                + NumberFormat.getInstance().format(profile!!.getCounter("audios")) + "/e"),
                        showMusicRunnable,
                        true
                ).apply {
                    setShape(2)
                }
                infoItems.add(musicLabel)

                // Tapping a track plays the whole musicTracks list from that track.
                for (i in profile!!.musicTracks) {
                    val infoItem = MusicTrackItem(i) { audioItem -> playAudio(audioItem) }.apply {
                        setShape(1)
                    }
                    infoItems.add(infoItem)
                    firstAdapter = infoItem
                }
                firstAdapter?.setShape(4)
            }
        }

        // A new counters container is made on every build. buildCounters fills it after all rows
        // are added.
        countersWrap = LinearLayout(activity)
        countersWrap.orientation = LinearLayout.HORIZONTAL
        // Left and right padding are 8dp plus post_side_padding_btn; top is 8dp and bottom is
        // 12dp.
        countersWrap.setPadding(me.brasavel.appkit.utils.Dimens.dp(8f) + resources.getDimensionPixelOffset(R.dimen.post_side_padding_btn), me.brasavel.appkit.utils.Dimens.dp(8f), me.brasavel.appkit.utils.Dimens.dp(8f) + resources.getDimensionPixelOffset(R.dimen.post_side_padding_btn), me.brasavel.appkit.utils.Dimens.dp(12f))
        val countersParent = HorizontalScrollView(activity).apply {
            this.id = R.id.profile_counters
            addView(countersWrap)
            isHorizontalScrollBarEnabled = false
        }
        // Shape 4, then OR 2, gives 6: the counters row forms a group of its own.
        val countersAdapterItem = ViewItem(countersParent).apply {
            setShape(4)
            setShape(getShape() or 2)
        }

        // The extra info row also gets 6 and comes before the counters row.
        if (profile!!.hasExtraInfo()) {
            val extraInfoItem = ExtraInfoItem(profile!!)
            extraInfoItem.setShape(4)
            extraInfoItem.setShape(extraInfoItem.getShape() or 2)
            infoItems.add(extraInfoItem)
        }

        // The counters row is added only when some COUNTERS entry is positive. Otherwise the
        // latest section's last row is marked 4 again.
        if (hasCounters()) {
            infoItems.add(countersAdapterItem)
        } else {
            firstAdapter?.setShape(4)
        }

        // The posting row appears when posting is allowed, groupId differs from the signed-in id,
        // and the type is 2 or wallMode is above 0.
        if (profile!!.canPost && groupId != AuthSession.get().getUid() && (profile!!.type == 2 || profile!!.wallMode > 0)) {
            addPostingItem()
        }

        // Signed-in users outside preview who may only suggest get the same row with the suggest
        // hint. This check needs canPost false and the one above needs it true, so both rows are
        // never added together.
        if (AuthSession.get().getUid() > 0 && !isPreviewMode() && profile!!.canSuggestPost && !profile!!.canPost) {
            addPostingItem()
            postingHolder?.setHint(getString(R.string.profile_suggest_post))
        }

        // notify about blacklist group
        if (profile!!.banInfo != null) {
            // Show appropriate message
            val banText = StringBuilder(getString(R.string.blacklisted_group))
            // After a blank line the ban details follow in order: reason, end date, comment. Each
            // one after the first starts on a new line.
            if (!TextUtils.isEmpty(profile!!.banInfo.comment) || profile!!.banInfo.endDate != 0 || profile!!.banInfo.reason != 0) {
                // Add more info
                banText.append("\n\n")
                if (profile!!.banInfo.reason != 0) {
                    banText.append("/m").append(getString(R.string.group_ban_reason)).append(":/e ").append(resources.getStringArray(R.array.group_ban_reasons)[profile!!.banInfo.reason])
                }
                if (profile!!.banInfo.endDate != 0) {
                    // A newline is added only when the text does not already end with one, which
                    // happens when the reason line came before.
                    if (banText[banText.length - 1] != '\n')
                        banText.append('\n')
                    banText.append("/m").append(getString(R.string.group_ban_end)).append(":/e ").append(TimeUtils.langDate(profile!!.banInfo.endDate))
                }
                if (!TextUtils.isEmpty(profile!!.banInfo.comment)) {
                    if (banText[banText.length - 1] != '\n')
                        banText.append('\n')
                    banText.append("/m").append(getString(R.string.group_ban_comment)).append(":/e ").append(TextFormatter.escape(profile!!.banInfo.comment))
                }
            }
            // Put into adapter
            infoItems.add(ViewItem(createTextRow(activity, isTablet, TextFormatter.processString(banText.toString())))
                    .apply {
                        setShape(6)
                    })
        }

        // Переключатель записей стены
        if (profile!!.banInfo == null || profile!!.banInfo.endDate > 0)
            // The wall selector shows unless a ban without an end date exists, and never for a
            // deactivated community.
            if (!profile!!.isDeactivated()) {
                spaceBottomItem = ViewItem(selector)
                spaceBottomItem.setShape(2)
                infoItems.add(spaceBottomItem)
            }

        // Removed only now, once detailsItems is known. When hideDetails was never created,
        // removing null changes nothing.
        if (detailsItems.isEmpty())
            infoItems.remove(hideDetails)

        // Counters are filled before refreshList, so the counters row has its thumbs when the list
        // is shown.
        buildCounters()
        refreshList()

        (selector.findViewById<View>(R.id.profile_wall_owner_posts) as TextView).text =
                resources.getString(R.string.wall_owners_posts, resources.getString(R.string.group_s))
        // The owner-only switch is hidden, and all-posts is unselected and disabled, when all
        // posts cannot be seen, or outside preview for type 2.
        if (!profile!!.canSeeAllPosts || !isPreviewMode() && profile!!.type == 2) {
            selector.findViewById<View>(R.id.profile_wall_owner_posts).visibility = View.GONE
            selector.findViewById<View>(R.id.profile_wall_all_posts).isSelected = false
            selector.findViewById<View>(R.id.profile_wall_all_posts).isEnabled = false
        }
        // A deactivated community loads no more wall pages and shows the empty state.
        if (profile!!.isDeactivated()) {
            setMoreAvailable(false)
            showEmptyState()
        }
    }

    /**
     * Filled by buildInfoItems and read when the info row is tapped, so the screen always shows
     * the latest build.
     */
    private val detailsItems = ArrayList<DetailsItem>()
    /**
     * Created anew by buildInfoItems; buildCounters reads it, so it must run after that point.
     */
    private lateinit var countersWrap: LinearLayout
    /**
     * The wall selector row; assigned only when the selector is shown.
     */
    private lateinit var spaceBottomItem: ViewItem
    /**
     * The text of the posting row added most recently, used to switch its hint to suggestion. It
     * keeps an older value when a build adds no posting row.
     */
    private var postingHolder: TextView? = null

    /**
     * Whether the community shows the section: 1 photos, 2 topics, 3 music, 4 videos, 5 market.
     */
    private fun hasBlock(block: Int): Boolean {
        // Returns false before the profile loads. A null list counts the same as an empty one.
        val profile = profile ?: return false
        return when (block) {
            1 -> profile.photos != null && profile.photos.size > 0
            2 -> profile.subscriptions != null && profile.subscriptions.isNotEmpty()
            // Music counts when either the tracks or the playlists are non-empty.
            3 -> profile.musicTracks != null && profile.musicTracks.isNotEmpty() || profile.playlists != null && profile.playlists.isNotEmpty()
            4 -> profile.videos != null && profile.videos.isNotEmpty()
            5 -> profile.goods != null && profile.goods.size > 0
            else -> false
        }
    }

    /**
     * Uses the same numbering as hasBlock, and unknown numbers do nothing. Market opens a web link
     * with groupId appended.
     */
    private fun openSection(block: Int) {
        when (block) {
            1 -> openAlbums()
            2 -> BoardTopicsFragment.TopicsArgs(-groupId).go(activity)
            3 -> MusicFragment.Builder().setOwnerId(groupId).go(activity)
            4 -> FragmentLauncher.start(VideosFragment::class.java, Bundle().apply { putInt("uid", groupId) }, activity)
            5 -> LinkRouter.openLink(activity, "https://vk.com/market" + groupId)
        }
    }

    private fun openAlbums() = OpenPhotoListRunnable().run()

    private fun openMembers(id: Int) = OpenMembersRunnable().run()

    /**
     * list is passed only because onClick needs a View; this listener and the two below never read
     * it.
     */
    private fun openMoneyTransfer() = TransferClickListener().onClick(list)

    private fun showDetails(items: ArrayList<DetailsItem>) = OpenDetailsClickListener().onClick(list)

    private fun openWiki() = OpenWikiClickListener().onClick(list)

    /**
     * Plays the whole track list from the tapped track's index; indexOf gives -1 when that track
     * is not in the list.
     */
    private fun playAudio(item: MusicTrackItem) {
        val tracks = profile!!.musicTracks
        AudioFacade.playTracks(tracks, tracks.indexOf(item.track), null, false)
    }

    private fun playStatusAudio() = AudioFacade.playTrack(profile!!.statusAudio, null, false)

    /**
     * The dialog is prefilled with the current status. OK sends the typed text for the negated id
     * and reloads the profile on success.
     */
    private fun editStatus() {
        val input = EditText(activity)
        input.setText(profile!!.activity)
        AlertDialogBuilder(activity)
                .setTitle(R.string.change_status)
                .setView(input)
                .setPositiveButton(R.string.ok, DialogInterface.OnClickListener { _, _ ->
                    StatusSetRequest(input.text.toString(), -groupId).setCallback(object : ApiCallback<Any>() {
                        override fun success() = reloadProfile()
                    }).wrapProgress(activity).exec()
                })
                .setNegativeButton(R.string.cancel, null)
                .show()
    }

    private fun toggleNewsHidden() {
        // hide is fixed when the request is sent, so the callback writes the state that was asked
        // for.
        val hide = !profile!!.isHiddenFromFeed
        (if (hide) AddBanRequest(groupId, null, null) else DeleteBanRequest(groupId)).setCallback(object : ApiCallback<Any>() {
            override fun success() {
                // ?. leaves the flag unwritten when the profile is null by the time the reply
                // comes.
                profile?.isHiddenFromFeed = hide
                // A shown news loads its first page anew on RELOAD_FEED. A news opened later shows the
                // kept feed, so the hidden community's posts leave it, and it is emptied when they come
                // back, so that news loads its first page too.
                if (hide) {
                    FeedCache.removeEntries(groupId, 0)
                } else {
                    FeedCache.saveEntries(emptyList())
                }
                // Only receivers that hold sova.x.permission.ACCESS_DATA get this broadcast.
                activity?.sendBroadcast(Intent("com.vkontakte.android.RELOAD_FEED"), "sova.x.permission.ACCESS_DATA")
            }
        }).wrapProgress(activity).exec()
    }

    /** The community's widget (a block of text, a list, a table, ...) among its info rows. */
    private fun addCustomItems() {
        if (profile!!.hasWidget()) {
            infoItems.add(ProfileWidgetItem(profile!!))
        }
    }

    private companion object {
        /** The counters row: a counter's name and its title. */
        val COUNTERS = listOf("photos" to R.string.photos, "videos" to R.string.videos, "topics" to R.string.topics,
                "audios" to R.string.audios, "docs" to R.string.docs, "market" to R.string.goods)
    }

    /**
     * True when any COUNTERS entry is positive. This is the same test buildCounters uses per
     * thumb, so an added counters row always has at least one thumb.
     */
    private fun hasCounters() = COUNTERS.any { profile!!.getCounter(it.first) > 0 }

    /** The counters row: a thumb for each of the community's counters that is not 0. */
    private fun buildCounters() {
        // Cleared first so repeated builds do not stack thumbs. Every thumb uses the same icon, in
        // COUNTERS order.
        countersWrap.removeAllViews()
        for ((key, title) in COUNTERS) {
            val count = profile!!.getCounter(key)
            if (count > 0) {
                countersWrap.addView(createCounterThumb(activity, NumberFormat.getInstance().format(count), getString(title), R.drawable.ic_post_24))
            }
        }
    }

    /** The row that opens the post editor for the community's wall. */
    private fun addPostingItem() {
        // Shape 6 makes this row a group of its own. postingHolder points at its text so the
        // caller can change the hint afterwards.
        val view = View.inflate(activity, R.layout.profile_show_info, null)
        val text = view.findViewById<TextView>(R.id.text)
        text.setText(R.string.profile_write_post)
        view.findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_post_24)
        view.setOnClickListener { PostingFragmentBuilder.create(activity).forProfile(groupId, profile!!).go(activity) }
        postingHolder = text
        infoItems.add(ViewItem(view).apply { setShape(6) })
    }

    /**
     * Reloads the whole profile when run.
     */
    private inner class DeferredRefreshRunnable : Runnable {
        override fun run() = reloadProfile()
    }

    /**
     * Opens the same geo: URI form as the place row, with the point as both position and query.
     */
    private inner class OpenMapRunnable : Runnable {
        override fun run() {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("geo:" + profile!!.latitude + "," + profile!!.longitude + "?q=" + profile!!.latitude + "," + profile!!.longitude)))
        }
    }

    /**
     * Opens the wiki page by the profile's wikiPage id, with groupId as the owner.
     */
    private inner class OpenWikiClickListener : View.OnClickListener {
        override fun onClick(view: View) = WikiViewFragment.Builder()
                .setOwnerId(groupId)
                .setPageId(profile!!.wikiPage.id)
                .go(activity)
    }

    private inner class OpenSiteClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            var url = profile!!.status
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("vklink://view/?" + url)))
        }
    }

    private inner class OpenMembersRunnable : Runnable {
        override fun run() {
            // Opens GroupMembersListFragment with the negated id and the members title.
            val args = Bundle()
            args.putInt("gid", -groupId)
            args.putCharSequence("title", resources.getString(R.string.group_members))
            args.putInt("type", profile!!.photosCount)
            args.putBoolean("_can_go_back", true)
            FragmentLauncher.start(
                    GroupMembersListFragment::class.java,
                    args,
                    activity)
        }
    }

    private inner class OpenPhotoListRunnable : Runnable {
        override fun run() {
            // Opens the photo list for the profile's photoAlbum.
            PhotoListFragment.PhotoListBuilder(profile!!.photoAlbum).start(activity)
        }
    }

    private inner class ReloadClickListener : View.OnClickListener {
        override fun onClick(view: View) = confirmLeaveGroup()
    }

    private inner class OpenDetailsClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            ProfileDetailsFragment.Builder(detailsItems, profile!!.user.fullName).start(activity)
        }
    }

    private inner class TransferClickListener : View.OnClickListener {
        /**
         * Opens the transfer screen for groupId with all three text arguments empty.
         */
        override fun onClick(view: View) = CreateTransferFragment
                .TransferArgs(groupId, "", "", "")
                .start(context)
    }

    private inner class JoinClickListener : View.OnClickListener {
        /**
         * When photosCount is 1, a menu asks sure or unsure; otherwise it joins as sure straight
         * away.
         */
        override fun onClick(view: View) {
            if (profile!!.photosCount == 1) {
                val menu = PopupMenu(activity, view)
                menu.menu.add(0, 0, 0, R.string.group_event_join)
                menu.menu.add(0, 1, 0, R.string.group_event_join_unsure)
                menu.setOnMenuItemClickListener(JoinMenuItemListener())
                menu.show()
                return
            }
            joinGroupRequest(true)
        }

        /**
         * Unlike showEventMenu, id 0 means sure here and any other id means unsure.
         */
        internal inner class JoinMenuItemListener : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                joinGroupRequest(item.itemId == 0)
                return true
            }
        }
    }

    /**
     * Puts 8dp after every item except the last, so the strip ends with no trailing gap.
     */
    private class SpacingDecoration8 : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(rect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent!!.getChildAdapterPosition(view)
            if (position != parent.adapter!!.itemCount - 1) {
                rect.right = Dimens.dp(8F)
            }
        }
    }

    /**
     * Same as SpacingDecoration8, with a 3dp gap.
     */
    private class SpacingDecoration3 : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(rect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent!!.getChildAdapterPosition(view)
            if (position != parent.adapter!!.itemCount - 1) {
                rect.right = Dimens.dp(3F)
            }
        }
    }

    /**
     * Same as SpacingDecoration8, with a 16dp gap.
     */
    private class SpacingDecoration16 : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(rect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent!!.getChildAdapterPosition(view)
            if (position != parent.adapter!!.itemCount - 1) {
                rect.right = Dimens.dp(16F)
            }
        }
    }

    /**
     * Opens the tapped playlist, like the inline click listener in buildInfoItems.
     */
    private object OpenPlaylistClickListener : ItemViewHolder.ItemClickListener<Playlist> {
        override fun onClick2(v: View, playlist: Playlist, position: Int) {
            PlaylistFragment.Builder(playlist).go(v.context)
        }
    }

    /**
     * The stable id is the playlist id widened to Long.
     */
    private object PlaylistIdProvider : IdProvider<Playlist> {
        override fun getId(playlist: Playlist): Long = playlist.id.toLong()
    }
}
