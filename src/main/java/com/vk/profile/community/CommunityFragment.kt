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
import com.vk.auth.AuthUtils
import com.vk.core.extensions.addItem
import com.vk.core.util.Screen
import com.vk.emoji.EmojiManager
import com.vk.music.dto.Playlist
import com.vk.music.view.adapter.ItemAdapter
import com.vk.music.view.adapter.ItemIdProvider
import com.vk.music.view.adapter.ItemViewHolder
import com.vk.music.view.adapter.PlaylistBinder
import com.vk.navigation.FragmentLauncher
import com.vk.profile.adapter.items.AppButtonItem
import com.vk.profile.adapter.items.AudioItem
import com.vk.profile.adapter.items.BaseInfoItem
import com.vk.profile.adapter.items.ExtraInfoItem
import com.vk.profile.adapter.items.IconTextItem
import com.vk.profile.adapter.items.LabelItem
import com.vk.profile.adapter.items.MainInfoItem
import com.vk.profile.adapter.items.TopicItem
import com.vk.profile.adapter.items.ViewInfoItem
import com.vk.profile.base.BaseProfileFragment
import com.vk.profile.createTextRow
import com.vk.profile.data.DetailsItem
import com.vk.stats.AppUseTime
import com.vk.stats.StatsFragment
import com.vk.webapp.VkUiCommunityManageFragment
import java.text.NumberFormat
import me.brasavel.appkit.views.UsableRecyclerView
import sova.x.AlertDialogs.AlertDialogBuilder
import sova.x.Global
import sova.x.LinkParser
import sova.x.PostPhotoActivity
import sova.x.R
import sova.x.TextFormatter
import sova.x.TimeUtils
import sova.api.ApiCallback
import sova.api.ApiRequest
import sova.api.ApiTask
import sova.api.ExtendedUserProfile
import sova.api.ResultListener
import sova.api.SimpleCallback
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
import com.vk.profile.head.ProfileHeadView
import com.vk.stories.StoriesController
import me.brasavel.appkit.b.e
import sova.api.ApiCallback2
import sova.api.execute.UserProfileParser
import sova.app.cache.Cache
import sova.ui.holder.BaseHolder
import sova.x.AlertDialogs
import sova.x.Navigator
import sova.x.audio.AudioFacade
import sova.x.audio.player.PlayerState
import sova.x.auth.AuthUtils
import sova.x.fragments.GroupMembersFragment
import sova.x.fragments.ProfileDetailsFragment
import sova.x.fragments.WikiViewFragment
import sova.x.fragments.money.CreateTransferFragment
import sova.x.fragments.photos.PhotoListFragment

open class CommunityFragment : BaseProfileFragment() {

    lateinit var parallax: CommunityParallax

    /**
     * For example, groupId 42 gives "club42".
     */
    final override fun sourceKey(): String {
        return "club" + groupId
    }

    final override fun wallSource(): String {
        return "wall_group"
    }

    final override fun infoItemCount(): Int {
        return infoAdapter.itemCount
    }

    final override fun initHeader() {}

    final override fun addToFavorites() {
        val activity = activity
        // The favorite flag is set even with no activity. Only the menu refresh and the toast need
        // one.
        FaveAddGroupRequest(Math.abs(groupId)).setCallback(object : ResultListener(activity) {
            override fun onResult(o: Any) {
                profile!!.isFavorite = true
                if (activity != null) {
                    updateOptionsMenu()
                    Toast.makeText(activity, R.string.favorites_add_success, Toast.LENGTH_SHORT).show()
                }
            }
        }).wrapProgress(activity).exec()
    }

    final override fun removeFromFavorites() {
        val activity = activity
        FaveRemoveGroupRequest(Math.abs(groupId)).setCallback(object : ResultListener(activity) {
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
        StatsFragment.StatsFragmentBuilder().forGroup(groupId).go(activity)
    }

    final override fun onButtonClick(v: View, tag: String) {
        // The base tags are handled first. Unknown tags fall through with no action here.
        super.onButtonClick(v, tag)
        when (tag) {
            "event_options" -> showEventMenu(v)
            "join_unsure" -> joinGroupRequest(false)
            "join" -> joinGroupRequest(true)
            "leave" -> confirmLeaveGroup()
            "photo" -> {
                val i = Intent(activity, PostPhotoActivity::class.java)
                i.putExtra("option", 0)
                startActivity(i)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This runs after super so the toolbar, content and list views exist. buildInfoItems reads
        // the lateinit parallax, so it must not run before this point.
        parallax = CommunityParallax(toolbar, toolbarShadow, content, list)
        parallax.attach()
    }

    final override fun showOptions(b: View) {
        val menu = PopupMenu(activity, b)
        // Statuses 1 and 2 are members. An event whose start is still in the future offers a
        // decision change (id 4); anything else offers leave or unsubscribe (id 3), and type 2
        // uses the unsubscribe wording.
        if (profile!!.memberStatus == 1 || profile!!.memberStatus == 2) {
            val actionString: Int
            val actionType: Int
            if (profile!!.type == 1 && profile!!.eventStartTime > TimeUtils.now()) {
                actionString = R.string.event_change_decision
                actionType = 4
            } else {
                if (profile!!.type == 2) {
                    actionString = R.string.profile_unsubscribe
                } else {
                    actionString = R.string.leave_group
                }
                actionType = 3
            }
            menu.addItem(actionType, actionString)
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
            menu.addItem(3, R.string.group_inv_decline)
        }
        // These ids must match the ones added above.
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

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Until the profile is loaded, super is skipped, so no menu items are created.
        if (profile == null) {
            return
        }
        super.onCreateOptionsMenu(menu, inflater)
        menu.findItem(R.id.block).isVisible = false
        menu.findItem(R.id.report).isVisible = false
        menu.findItem(R.id.call).isVisible = false
        // On deactivated groups, members (status 1) can still leave via R.id.delete, which is
        // handled in onOptionsItemSelected.
        if (profile!!.isDeactivated()) {
            menu.findItem(R.id.edit_group).isVisible = false
            menu.findItem(R.id.invite).isVisible = false
            if (profile!!.memberStatus == 1) {
                menu.add(0, R.id.delete, 0, R.string.leave_group)
            }
        } else {
            menu.findItem(R.id.edit_group).isVisible = profile!!.adminLevel > 0
            // Invite is never shown for type 2. Otherwise it needs accessType 0 or admin rights.
            menu.findItem(R.id.invite).isVisible = profile!!.type != 2 && (profile!!.accessType == 0 || profile!!.adminLevel > 0) || false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.edit_group -> {
                if (AuthSession.get().isVkUiEnabled()) {
                    VkUiCommunityManageFragment.Builder(-groupId).go(activity)
                } else {
                    val args = Bundle()
                    args.putInt("level", profile!!.adminLevel)
                    args.putString("title", profile!!.userProfile.fullName)
                    args.putInt("id", -groupId)
                    args.putInt("type", profile!!.type)
                    args.putInt("access", profile!!.accessType)
                    FragmentLauncher.startLauncher(GroupAdminFragment::class.java, args, activity)
                }
            }
            // The friend picker's result comes back under request code 3903.
            R.id.invite -> FriendsFragment.Builder().select().forResult(this, 3903)
            R.id.delete -> confirmLeaveGroup()
        }
        // Every selection is passed on to super, including the ones handled above.
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        // The section is closed before super.onPause and opened after super.onResume, so it
        // brackets only the resumed period.
        AppUseTime.closeSection(AppUseTime.Section.club)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        AppUseTime.openSection(AppUseTime.Section.club)
    }

    private fun showEventMenu(v: View) {
        val menu = PopupMenu(activity, v)
        menu.menu.add(0, 1, 0, R.string.group_event_join)
        menu.menu.add(0, 2, 0, R.string.group_event_join_unsure)
        if (profile!!.memberStatus == 1 || profile!!.memberStatus == 2) {
            menu.menu.add(0, 3, 0, R.string.leave_group)
        }
        // Id 3 leaves. Id 1 is a sure join and anything else is unsure.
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

    private fun confirmLeaveGroup() {
        // Groups with accessType 0 and pending requests (status 4) are left without asking. Any
        // other leave needs a confirmation dialog first.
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

    private fun leaveGroupRequest() {
        LeaveGroup(-groupId).setCallback(object : ApiCallback(null) {
            override fun success() {
                // This checks the old status before resetting it to 0, for the same reason as in
                // joinGroupRequest.
                if (profile!!.memberStatus == 5) {
                    Groups.reloadInvitations()
                }
                profile!!.memberStatus = 0
                Groups.setMemberStatus(groupId, profile!!.memberStatus)
            }

            override fun fail(error: ApiRequest.ApiError) {
                AlertDialogBuilder(activity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.err_text)
                        .setPositiveButton(R.string.ok, null)
                        .show()
            }

        }).wrapProgress(activity).exec()
    }

    private fun joinGroupRequest(sure: Boolean) {
        // The second argument is the inverse of sure, so a "sure" join passes false.
        JoinGroup.create(-groupId, !sure).setCallback(object : ApiCallback(null) {
            override fun success() {
                // When the fragment was opened from a post, a successful join is logged with that
                // post's ids.
                if (arguments.containsKey("from_post")) {
                    StatsTracker.event("subscription_from_post").unique().important()
                            .put("post_ids", arguments.getString("from_post")).inBackground().commit()
                }
                // This must read memberStatus before it is overwritten below, or a status of 5
                // would never trigger the reload.
                if (profile!!.memberStatus == 5) {
                    Groups.reloadInvitations()
                }
                val state = if (sure) 1 else 2
                if (profile!!.accessType != 0) {
                    // On a group with non-zero accessType, a non-admin who was not invited (status
                    // not 5) is left at status 4, the state that showOptions offers to cancel.
                    // Invited users and admins get 1 or 2 straight away. On an open group the join
                    // always yields 1 or 2.
                    profile!!.memberStatus = if (profile!!.memberStatus != 5 && profile!!.adminLevel <= 0)
                        4
                    else
                        state
                } else {
                    profile!!.memberStatus = state
                }
                Groups.setMemberStatus(groupId, profile!!.memberStatus)
            }

            override fun fail(error: ApiRequest.ApiError) {
                // Error code 15 gets its own page_blacklist message. Every other failure shows the
                // generic error text.
                AlertDialogBuilder(activity)
                        .setTitle(R.string.error)
                        .setMessage(if (error.getCode() == 15) R.string.page_blacklist else R.string.err_text)
                        .setPositiveButton(R.string.ok, null)
                        .show()
            }
        }).wrapProgress(activity).exec()
    }

    final override fun loadWallPosts(offset: Int) {
        apiTask = GetWallWithProfile(groupId, 25, 25, 15, getWallCreator())
                .setCallback(object : SimpleCallback<WallWithProfile.Result>(this) {
                    override fun success(result: WallWithProfile.Result) {
                        // The task reference is cleared before onWallLoaded, so no load is shown
                        // as in flight while the result is handled.
                        apiTask = null
                        onWallLoaded(result, offset)
                    }
                })
                .exec() as ApiTask
    }

    final override fun buildInfoItems() {
        if (profile == null)
            return

        // An admin level of 2 or more counts as admin. For non-type-2 groups that can see all
        // posts, a wallMode of 1 takes admin status away.
        isAdmin = profile!!.adminLevel >= 2
        var menuBlacklisted =
                profile!!.wallMode == 1

        if (profile!!.type != 2 && profile!!.canSeeAllPosts) {
            isAdmin = isAdmin && !menuBlacklisted
        }

        parallax.update()

        parallax.setCoverEnabled(profile!!.hasCover() && !isTablet and !isEmbedded())

        // Owner-only posts are selected by default only in preview mode, when showAllPosts is off.
        ownerPostsOnly = !profile!!.showAllPosts && isPreviewMode()
        selector.findViewById<View>(R.id.profile_wall_all_posts).isSelected = !ownerPostsOnly
        selector.findViewById<View>(R.id.profile_wall_owner_posts).isSelected = ownerPostsOnly

        // The list is rebuilt from scratch on every call, so repeated builds don't duplicate
        // items.
        adapterItems.clear()

        val mainInfoItem = MainInfoItem(profile!!, headerType, btnClickListener).apply {
            setShowDivider(headerType == 1)
            // Item 0 is refreshed on bind only when the fragment is not embedded, or when it is on
            // a tablet.
            setOnBindListener {
                if (!isEmbedded() || isTablet) {
                    infoAdapter.notifyItemChanged(0)
                }
            }
        }
        adapterItems.add(mainInfoItem)

        // Приглашение в группу
        if (profile!!.inviter != null) {
            val view = View.inflate(activity, R.layout.profile_group_invited, null)
            view.findViewById<TextView>(R.id.text).text = LinkParser.parseLinks(getString(
                    if (profile!!.type == 0)
                        (if (profile!!.inviter.isFemale) R.string.group_inviter_f else R.string.group_inviter_m)
                    else
                        (if (profile!!.inviter.isFemale) R.string.group_inviter_event_f else R.string.group_inviter_event_m),
                    "[id" + profile!!.inviter.uid + "|" + profile!!.inviter.fullName + "]"), 2)
            view.findViewById<TextView>(R.id.accept).setText(if (profile!!.type == 0) R.string.group_inv_accept else R.string.group_inv_event_positive)
            view.findViewById<View>(R.id.accept).setOnClickListener { joinGroupRequest(true) }
            view.findViewById<View>(R.id.reject).setOnClickListener { confirmLeaveGroup() }

            val group_invite = object : ViewInfoItem(view) {}
            adapterItems.add(group_invite)
            // The invitation row takes over the divider that mainInfoItem would otherwise draw.
            mainInfoItem.setShowDivider(false)
            group_invite.setShowDivider(true)
        }

        if (profile!!.isDeactivated()) {
            var deactivated: String? = null
            if (profile!!.deactivated == ExtendedUserProfile.Deactivated.Deleted) {
                deactivated = getString(R.string.group_inactive_deleted)
            } else if (profile!!.deactivated == ExtendedUserProfile.Deactivated.Banned) {
                deactivated = getString(R.string.group_inactive_banned)
            }
            if (!TextUtils.isEmpty(deactivated)) {
                adapterItems.add(ViewInfoItem(createTextRow(context, isTablet, deactivated!!)))
            }
        }

        if (profile!!.adminLevel >= 2 && !profile!!.isDeactivated()) {
            val statusItem = IconTextItem(activity, R.drawable.ic_message_24,
                    if (TextUtils.isEmpty(profile!!.activity))
                        getString(R.string.change_status)
                    else
                        EmojiManager.getInstance(activity).replaceEmoji(profile!!.activity),
                    null
            )

            // The status audio action takes precedence over editing. Without audio, editing is
            // offered on the user's own page or to admins outside preview mode.
            if (profile!!.statusAudio != null) {
                statusItem.setAction(Runnable { playStatusAudio() })
            } else if (groupId == AuthSession.get().getUid() || !isPreviewMode() && profile!!.adminLevel >= 2) {
                statusItem.setAction(Runnable { editStatus() })
            }
            adapterItems.add(statusItem)
        }

        if (profile!!.type == 1) {
            // An eventStartTime of 0 or less shows no date row. A past start is worded with
            // profile_event_past.
            if (profile!!.eventStartTime > 0) {
                val s: String
                if (profile!!.eventStartTime > TimeUtils.now()) {
                    s = TimeUtils.langDate(profile!!.eventStartTime)
                } else {
                    s = getString(R.string.profile_event_past, TimeUtils.langDate(profile!!.eventStartTime))
                }
                adapterItems.add(IconTextItem(activity, R.drawable.ic_recent_24, s, null))
            }

            if (!TextUtils.isEmpty(profile!!.city)) {
                var run: Runnable? = null
                // A latitude of -9000.0 gets the city row with no map action. The same check
                // guards the details intent further down.
                if (profile!!.latitude != -9000.0) {
                    run = Runnable {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + profile!!.latitude + "," + profile!!.longitude
                                + "?q=" + profile!!.latitude + "," + profile!!.longitude)))
                    }
                }
                adapterItems.add(IconTextItem(activity, R.drawable.ic_place_24,
                        profile!!.city, run))
            }
        }
        if (profile!!.getCounter("members") > 0) {
            val membersCount = profile!!.getCounter("members")
            // A missing friends_members counter counts as 0, and then no second line is added. For
            // example, 1200 members with 3 friends renders as two plural lines.
            val friendsMembersCount = if (profile!!.counters.containsKey("friends_members")) profile!!.getCounter("friends_members") else 0
            var s = resources.getQuantityString(R.plurals.profile_members, membersCount, membersCount)
            if (friendsMembersCount > 0) {
                // The friends count goes on its own line under the member count.
                s += "\n" + resources.getQuantityString(R.plurals.profile_friends, friendsMembersCount, friendsMembersCount)
            }
            val membersItem = IconTextItem(activity, R.drawable.ic_users_24, TextFormatter.processString(s), Runnable { openMembers(groupId) })
            if (profile!!.memberFriends.size > 0) {
                // At most 3 friend avatars are shown. With 5 friends, indices 0 to 2 are used;
                // with 2 friends, both are shown.
                for (i in 0..Math.min(profile!!.memberFriends.size, 3) - 1) {
                    membersItem.getAvatars().add(profile!!.memberFriends[i].photo)
                }
            }
            adapterItems.add(membersItem)
        }

        if (!TextUtils.isEmpty(profile!!.about)) {
            adapterItems.add(IconTextItem(activity, R.drawable.ic_note_24,
                    Global.replaceEmoji(LinkParser.parseMentions(profile!!.about)), null))
        }

        val allowMoneyTransferShowSend = AuthUtils.canSendMoneyTo(groupId) && profile!!.moneyTransfer != null
                && profile!!.moneyTransfer.canSend()
        // The send-money row never appears in preview mode.
        if (!isPreviewMode() && allowMoneyTransferShowSend) {
            val moneyTransferSend = View.inflate(activity, R.layout.profile_show_info, null)
            moneyTransferSend.id = R.id.profile_btn_send_money
            val text = moneyTransferSend.findViewById<View>(R.id.text) as TextView
            text.text = getString(R.string.money_transfer_send_money)
            val imageView = moneyTransferSend.findViewById<View>(R.id.icon) as ImageView
            imageView.setImageResource(R.drawable.ic_money_transfer_24)
            moneyTransferSend.setOnClickListener { openMoneyTransfer() }
            adapterItems.add(ViewInfoItem(moneyTransferSend))
        }

        val showInfoItem = View.inflate(activity, R.layout.profile_show_info, null)
        showInfoItem.setOnClickListener { showDetails(detailsItems) }
        var hideDetails: BaseInfoItem? = null
        if (!profile!!.isDeactivated()) {
            hideDetails = ViewInfoItem(showInfoItem)
            adapterItems.add(hideDetails)
        }

        if (!TextUtils.isEmpty(profile!!.wikiTitle)) {
            val wiki = View.inflate(activity, R.layout.profile_show_info, null)
            wiki.id = R.id.profile_wiki
            val text = wiki.findViewById<View>(R.id.text) as TextView
            text.text = profile!!.wikiTitle
            val imageView = wiki.findViewById<View>(R.id.icon) as ImageView
            imageView.setImageResource(R.drawable.ic_post_24)
            wiki.setOnClickListener { openWiki() }
            adapterItems.add(ViewInfoItem(wiki))
        }
        if (!TextUtils.isEmpty(profile!!.site)) {
            val site = View.inflate(activity, R.layout.profile_show_info, null)
            site.id = R.id.profile_website
            val text = site.findViewById<View>(R.id.text) as TextView
            text.text = profile!!.site
            val imageView = site.findViewById<View>(R.id.icon) as ImageView
            imageView.setImageResource(R.drawable.ic_link_24)
            site.setOnClickListener {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("vklink://view/?" + profile!!.site)))
            }
            adapterItems.add(ViewInfoItem(site))
        }

        addCustomItems()
        val sourceItemsCount = profile!!.appButtons.size
        for (i in 0..sourceItemsCount - 1) {
            // Before the first app button, the item above it is given a divider.
            if (i == 0 && adapterItems.size > 0) {
                adapterItems[adapterItems.size - 1].setShowDivider(true)
            }
            val section = profile!!.appButtons[i]
            val linkItem = AppButtonItem(section.appId, section.title, groupId)
            if (section.images.size > 0) {
                linkItem.setImage(section.images[0].url)
            }
            // Первое изображение не уже 24dp
            for (j in section.images.indices) {
                if (section.images[j].width >= Screen.dp(24)) {
                    linkItem.setImage(section.images[j].url)
                    break
                }
            }
            adapterItems.add(linkItem)
        }

        // Every item added so far gets shape 1, then the ends are marked: 2 on the first item and
        // 4 on the last. A single item gets 6, which carries both bits. mainInfoItem is always
        // added first, so index 0 always exists here. Sections added after this point set their
        // own shapes.
        loaderState.setLoaded(true)
        for (item in adapterItems) {
            item.setShape(1)
        }
        if (adapterItems.size == 1) {
            adapterItems[0].setShape(6)
        } else {
            adapterItems[0].setShape(2)
            adapterItems[adapterItems.size - 1].setShape(4)
        }

        detailsItems.clear()
        // The status, when present, is always detailsItems[0] and stands alone with shape 6.
        if (!TextUtils.isEmpty(profile!!.activity)) {
            detailsItems.add(DetailsItem(getString(R.string.status), profile!!.activity))
            detailsItems[0].shape = 6
        }
        if (profile!!.about != null && profile!!.about.length > 0)
            detailsItems.add(DetailsItem(getString(R.string.group_descr), profile!!.about, null as Intent?))
        if (profile!!.site != null && profile!!.site.length > 0)
            detailsItems.add(DetailsItem(getString(R.string.group_site), profile!!.site,
                    Intent(Intent.ACTION_VIEW, Uri.parse("vklink://view/?" + profile!!.site))))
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
                    if (!dp && !dc) {
                        s = null
                    } else {
                        // This produces "phone\nemail", "phone" or "email". When both are empty, s
                        // is null and no extra line is shown.
                        s = (if (dp) i.phone + (if (dc) "\n" else "") else "") + (if (dc) i.email else "")
                    }
                    detailsItems.add(DetailsItem(null, i.user.fullName, i.position, s, false,
                            Intent(Intent.ACTION_VIEW, Uri.parse("vkontakte://profile/" + i.user.uid)), i.user.photo))
                } else {
                    // A contact without a user is shown by email and opens a mailto: intent.
                    detailsItems.add(DetailsItem(null, i.email, i.position, false,
                            Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + i.email)), "http://vk.com/images/contact_50.gif"))
                }
            }
        }
        if (!detailsItems.isEmpty()) {
            // Headers (links, contacts) always start with shape 2. The loop only ever changes the
            // header itself and the item right before it.
            for (i in detailsItems.indices) {
                if (detailsItems[i].isHeader) {
                    detailsItems[i].shape = 2
                    if (i > 0) {
                        val prev = detailsItems[i - 1]
                        // A header closes off the item before it. An item that already has bit 2
                        // keeps it and gains 4, so it becomes 6; any other item is set to plain 4.
                        // For example, with [status(6), header], the status stays 6 and the header
                        // starts at 2.
                        if ((prev.shape and 2) == 2) {
                            prev.shape = prev.shape or 4
                        } else {
                            prev.shape = 4
                        }
                    }
                }
            }
            // The last details item always gains bit 4. A header with nothing after it therefore
            // ends as 6, and a lone status item stays 6.
            val last = detailsItems[detailsItems.size - 1]
            if ((last.shape and 2) == 2) {
                last.shape = last.shape or 4
            } else {
                last.shape = 4
            }
        }

        // This holds the most recently added content item of the sections below. If no counters
        // row follows, it is given shape 4 at the end.
        var firstAdapter: BaseInfoItem? = null

        // The market needs both a positive counter and hasBlock(5). A missing counter key skips
        // the block.
        if ((profile!!.counters.containsKey("market") && profile!!.getCounter("market") > 0) && hasBlock(5)) {
            // Market
            val showMarketRunnable = Runnable { openSection(5) }
            val title = TextFormatter.processString(getString(R.string.goods) + "  /cFF909499"
                    + NumberFormat.getInstance().format(profile!!.getCounter("market")) + "/e")
            val marketLabel = LabelItem(activity, title, showMarketRunnable, true).apply {
                setButtonAction(showMarketRunnable)
                setShape(2)
                setButtonText(getString(R.string.show_all))
            }
            adapterItems.add(marketLabel)

            val feedView = View.inflate(activity, R.layout.profile_market_feed, null) as UsableRecyclerView
            val adapter = BaseProfileFragment.GoodsAdapter(
                    profile!!.goods,
                    feedView,
                    profile!!.marketCount
            )

            feedView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            feedView.adapter = adapter
            feedView.clipToPadding = false
            feedView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.right = me.brasavel.appkit.b.e.a(8f)
                }
            })
            val market = ViewInfoItem(feedView)
            market.setShape(4)
            adapterItems.add(market)
            firstAdapter = market
        }

        // Photos
        if ((profile!!.counters.containsKey("photos") && profile!!.getCounter("photos") > 0) && hasBlock(1)) {
            profile!!.getCounter("photos")
            val showPhotosRunnable = Runnable { openSection(1) }
            val photosLabelText = if (profile!!.mainAlbum != null) profile!!.mainAlbum.title else getString(R.string.all_photos)
            // Without a main album, the photos label shows the all_photos text with a count of 0.
            // The label opens albums, while its button opens section 1.
            val photosLabelCount = if (profile!!.mainAlbum != null) profile!!.mainAlbum.count else 0
            val photosLabel = LabelItem(activity, TextFormatter.processString(TextFormatter.escape(photosLabelText) + "  /cFF909499"
                    + NumberFormat.getInstance().format(photosLabelCount) + "/e"),
                    Runnable { openAlbums() },
                    true
            ).apply {
                setButtonAction(showPhotosRunnable)
                setShape(2)
                setButtonText(getString(R.string.all_albums))
            }
            adapterItems.add(photosLabel)


            val feedView = View.inflate(activity, R.layout.profile_photo_feed, null) as UsableRecyclerView
            val adapter: BaseProfileFragment.PhotosFeedAdapter = if (profile!!.mainAlbum != null)
                BaseProfileFragment.AlbumPhotosAdapter(profile!!.photos, feedView)
            else
                BaseProfileFragment.PhotosAdapter(profile!!.photos, feedView)

            feedView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            feedView.adapter = adapter
            feedView.clipToPadding = false
            feedView.isFocusable = false
            feedView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.right = me.brasavel.appkit.b.e.a(3f)
                }
            })
            firstAdapter = ViewInfoItem(feedView).apply {
                setShape(4)
            }
            adapterItems.add(firstAdapter)

            val height = me.brasavel.appkit.b.e.a(120f)
            feedView.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
            )
        }

        // Video
        if (hasBlock(4)) {
            val showVideoLabel = LabelItem(activity,
                    TextFormatter.processString(getString(R.string.videos) + "  /cFF909499"
                            + NumberFormat.getInstance().format(profile!!.getCounter("videos")) + "/e"),
                    Runnable { openSection(4) },
                    true
            ).apply {
                setShape(2)
            }
            adapterItems.add(showVideoLabel)

            val adapter = BaseProfileFragment.VideosAdapter(profile!!.videos)

            val feedView = View.inflate(activity, R.layout.profile_photo_feed, null) as UsableRecyclerView
            feedView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
            feedView.adapter = adapter
            feedView.setDrawSelectorOnTop(true)
            feedView.clipToPadding = false
            feedView.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    outRect.right = me.brasavel.appkit.b.e.a(16f)
                }
            })
            val vi = ViewInfoItem(feedView)
            vi.setShape(4)
            adapterItems.add(vi)
            firstAdapter = vi
            val height = me.brasavel.appkit.b.e.a(160f)
            feedView.layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    height
            )
        }

        // Topics
        if (hasBlock(2)) {
            // Label
            val showBoardsRunnable = Runnable { openSection(2) }
            val topicsLabel = LabelItem(activity,
                    TextFormatter.processString(getString(R.string.topics) + "  /cFF909499"
                            + NumberFormat.getInstance().format(profile!!.getCounter("topics")) + "/e"),
                    showBoardsRunnable,
                    true
            ).apply {
                setShape(2)
            }
            adapterItems.add(topicsLabel)

            for (board in profile!!.topics) {
                val infoItem = TopicItem(profile!!, groupId, board).apply {
                    setShape(1)
                }
                adapterItems.add(infoItem)
                firstAdapter = infoItem
            }
            // If there are no topics, this re-applies 4 to the previous section's last item, or
            // does nothing when no section came before.
            firstAdapter?.setShape(4)
        }

        // Music
        if (hasBlock(3)) {
            // If playlists exist, they are shown as a horizontal strip. Otherwise the label shows
            // the audios count and the audio rows follow.
            if (profile!!.playlists != null && !profile!!.playlists.isEmpty()) {
                val music = LabelItem(activity,
                        TextFormatter.processString(getString(R.string.music)),
                        Runnable { openSection(3) },
                        true
                ).apply {
                    setShape(2)
                }

                adapterItems.add(music)

                val adapter = ItemAdapter.AdapterBuilder<Playlist>(activity.layoutInflater)
                        .layout(R.layout.music_playlist_item2)
                        .binder(PlaylistBinder())
                        .clickListener(ItemViewHolder.OnClickListener<Playlist> { view, playlist, _ ->
                            PlaylistFragment.Builder(playlist).go(view.context)
                        })
                        .idProvider(ItemIdProvider<Playlist> { playlist -> playlist.id.toLong() })
                        .build()
                // Stable ids come from playlist.id, converted to a long.
                adapter.setHasStableIds(true)

                val feedView = View.inflate(activity, R.layout.profile_playlists_feed, null) as RecyclerView

                feedView.setHasFixedSize(true)
                feedView.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
                feedView.adapter = adapter
                // The horizontal strip sits inside the outer list, so nested scrolling is
                // disabled.
                feedView.isNestedScrollingEnabled = false

                adapter.setItems(profile!!.playlists)
                val playlists = ViewInfoItem(feedView)
                playlists.setShape(4)
                adapterItems.add(playlists)
                firstAdapter = playlists
            } else {
                val showMusicRunnable = Runnable { openSection(3) }
                val musicLabel = LabelItem(activity,
                        TextFormatter.processString(getString(R.string.music) + "  /cFF909499"
                                + NumberFormat.getInstance().format(profile!!.getCounter("audios")) + "/e"),
                        showMusicRunnable,
                        true
                ).apply {
                    setShape(2)
                }
                adapterItems.add(musicLabel)

                for (i in profile!!.audios) {
                    val infoItem = AudioItem(i) { audioItem -> playAudio(audioItem) }.apply {
                        setShape(1)
                    }
                    adapterItems.add(infoItem)
                    firstAdapter = infoItem
                }
                firstAdapter?.setShape(4)
            }
        }

        countersWrap = LinearLayout(activity)
        countersWrap.orientation = LinearLayout.HORIZONTAL
        countersWrap.setPadding(me.brasavel.appkit.b.e.a(8f) + resources.getDimensionPixelOffset(R.dimen.post_side_padding_btn), me.brasavel.appkit.b.e.a(8f), me.brasavel.appkit.b.e.a(8f) + resources.getDimensionPixelOffset(R.dimen.post_side_padding_btn), me.brasavel.appkit.b.e.a(12f))
        val countersParent = HorizontalScrollView(activity).apply {
            this.id = R.id.profile_counters
            addView(countersWrap)
            isHorizontalScrollBarEnabled = false
        }
        // 4 OR 2 gives 6, so the counters row is shaped as a single standalone block.
        val countersAdapterItem = ViewInfoItem(countersParent).apply {
            setShape(4)
            setShape(getShape() or 2)
        }

        // The extra info block is standalone (4 OR 2 = 6) and is placed before the counters row.
        if (profile!!.hasExtraInfo()) {
            val extraInfoItem = ExtraInfoItem(profile!!)
            extraInfoItem.setShape(4)
            extraInfoItem.setShape(extraInfoItem.getShape() or 2)
            adapterItems.add(extraInfoItem)
        }

        // Without counters, the last section item must keep shape 4 to close its block.
        if (hasCounters()) {
            adapterItems.add(countersAdapterItem)
        } else {
            firstAdapter?.setShape(4)
        }

        // This branch needs canPost, and the suggest branch below needs !canPost. At most one
        // posting item is ever added.
        if (profile!!.canPost && groupId != AuthSession.get().getUid() && (profile!!.type == 2 || profile!!.wallMode > 0)) {
            addPostingItem()
        }

        // Suggesting a post needs a logged-in session (uid > 0) and is not offered in preview
        // mode.
        if (AuthSession.get().getUid() > 0 && !isPreviewMode() && profile!!.canSuggestPost && !profile!!.canPost) {
            addPostingItem()
            // The hint can only be set after addPostingItem, once postingHolder exists. The safe
            // call skips it otherwise.
            postingHolder?.setHint(getString(R.string.profile_suggest_post))
        }

        // notify about blacklist group
        if (profile!!.banInfo != null) {
            // Show appropriate message
            val banText = StringBuilder(getString(R.string.blacklisted_group))
            if (!TextUtils.isEmpty(profile!!.banInfo.comment) || profile!!.banInfo.endDate != 0 || profile!!.banInfo.reason != 0) {
                // Add more info
                banText.append("\n\n")
                if (profile!!.banInfo.reason != 0) {
                    // reason is used directly as an index into the group_ban_reasons array.
                    banText.append("/m").append(getString(R.string.group_ban_reason)).append(":/e ").append(resources.getStringArray(R.array.group_ban_reasons)[profile!!.banInfo.reason])
                }
                if (profile!!.banInfo.endDate != 0) {
                    // A newline goes in only if the text doesn't already end in one. So reason
                    // plus comment reads "…\n\nreason\ncomment", never with a blank line between.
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
            adapterItems.add(ViewInfoItem(createTextRow(activity, isTablet, TextFormatter.processString(banText.toString())))
                    .apply {
                        setShape(6)
                    })
        }

        // Переключатель записей стены
        if (profile!!.banInfo == null || profile!!.banInfo.endDate > 0)
            if (!profile!!.isDeactivated()) {
                spaceBottomItem = ViewInfoItem(selector)
                spaceBottomItem.setShape(2)
                adapterItems.add(spaceBottomItem)
            }

        // When the group is deactivated, hideDetails is null and was never added, so there is
        // nothing to remove.
        if (detailsItems.isEmpty())
            adapterItems.remove(hideDetails)

        // Counters are filled in before refreshList, so the counters row has content when the list
        // is drawn.
        buildCounters()
        refreshList()

        (selector.findViewById<View>(R.id.profile_wall_owner_posts) as TextView).text =
                resources.getString(R.string.wall_owners_posts, resources.getString(R.string.group_s))
        // The owner-posts tab is hidden and the all-posts tab disabled when the user can't see all
        // posts, or when a type 2 group is viewed outside preview mode.
        if (!profile!!.canSeeAllPosts || !isPreviewMode() && profile!!.type == 2) {
            selector.findViewById<View>(R.id.profile_wall_owner_posts).visibility = View.GONE
            selector.findViewById<View>(R.id.profile_wall_all_posts).isSelected = false
            selector.findViewById<View>(R.id.profile_wall_all_posts).isEnabled = false
        }
        // Deactivated groups stop paging and show the empty state instead of wall posts.
        if (profile!!.isDeactivated()) {
            setMoreAvailable(false)
            showEmptyState()
        }
    }

    private inner class DeferredRefreshRunnable : Runnable {
        override fun run() = reloadProfile()
    }

    private inner class OpenMapRunnable : Runnable {
        override fun run() {
            startActivity(
                    Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("geo:" + profile.latitude + "," + profile.longitude + "?q=" + profile.latitude + "," + profile.longitude)))
        }
    }

    private inner class OpenWikiClickListener : View.OnClickListener {
        override fun onClick(view: View) = WikiViewFragment.Builder()
                .setOwnerId(gid)
                .setPageId(profile.wikiPageId)
                .start(activity)
    }

    private inner class OpenSiteClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            var url = profile.status
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                url = "http://" + url
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("vklink://view/?" + url)))
        }
    }

    private inner class OpenAudiosTabRunnable : Runnable {
        override fun run() {
            setStatusText("audios")
        }
    }

    private inner class OpenAudiosTabAltRunnable : Runnable {
        override fun run() {
            setStatusText("audios")
        }
    }

    private inner class OpenVideosTabRunnable : Runnable {
        override fun run() {
            setStatusText("videos")
        }
    }

    private inner class OpenPhotosTabRunnable : Runnable {
        override fun run() {
            setStatusText("photos")
        }
    }

    private inner class OpenTopicsTabRunnable : Runnable {
        override fun run() {
            setStatusText("topics")
        }
    }

    private inner class OpenMarketTabRunnable : Runnable {
        override fun run() {
            setStatusText("market")
        }
    }

    private inner class SetStatusRunnable : Runnable {
        override fun run() {
            setToolbarTitle(profile.about)
        }
    }

    private inner class OpenMembersRunnable : Runnable {
        override fun run() {
            val args = Bundle()
            // gid is passed negated, the same sign used with Groups.isGroup.
            args.putInt("gid", -gid)
            args.putCharSequence("title", resources.getString(R.string.group_members))
            args.putInt("type", profile.photosCount)
            args.putBoolean("_can_go_back", true)
            FragmentLauncher.HELPER.startLauncher(
                    GroupMembersFragment::class.java,
                    args,
                    activity)
        }
    }

    private inner class OpenPhotoListRunnable : Runnable {
        override fun run() {
            PhotoListFragment.PhotoListBuilder(profile.photoAlbum).start(activity)
        }
    }

    private inner class ReloadClickListener : View.OnClickListener {
        override fun onClick(view: View) = leaveGroupWithConfirm()
    }

    private inner class OpenDetailsClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            ProfileDetailsFragment.Builder(detailsItems, profile.user.fullName).start(activity)
        }
    }

    private inner class TransferClickListener : View.OnClickListener {
        override fun onClick(view: View) = CreateTransferFragment
                .Builder(gid, profile.user, "", "")
                .setReceiverInfo(profile.moneyReceiverInfo)
                .start(context)
    }

    private inner class BindInfoItemLambda : (ProfileHeadView) -> Unit {
        override fun invoke(headView: ProfileHeadView) {
            parallax.headerView = headView
            headView.profilePhoto.setOnClickListener(ProfilePhotoClickListener())

            // Long press opens the avatar menu only when Groups.isGroup(-gid) holds; otherwise a
            // plain tap already opens it.
            if (Groups.isGroup(-gid))
                headView.setOnLongClickListener(ProfilePhotoLongClickListener())
        }

        internal inner class ProfilePhotoClickListener : View.OnClickListener {
            override fun onClick(v: View) =
                    if (Groups.isGroup(-gid))
                        showChangeAvatar(profile.avatar)
                    else
                        showAvatarMenu()
        }

        internal inner class ProfilePhotoLongClickListener : View.OnLongClickListener {
            override fun onLongClick(v: View): Boolean {
                showAvatarMenu()
                return true
            }
        }
    }

    /**
     * Toggles playback when the tapped track is already current, otherwise starts it.
     */
    private inner class AudioToggleLambda : (MusicTrackItem) -> Unit {
        override fun invoke(item: MusicTrackItem) {
            // A tap on the current track only toggles pause and play, and only while the fragment
            // has a context.
            if (AudioFacade.isCurrentPlaylist(item.track.ownerId, item.track.id)) {
                if (context != null) {
                    AudioFacade.togglePlayPause()
                }
            } else if (AuthUtils.isAuthorized(context)
                    && (!AudioFacade.isCurrentPlaylist(item.track.ownerId, item.track.id) || AudioFacade.getPlayerState() == PlayerState.IDLE)) {
                // With no player model yet, the track is loaded first; otherwise the existing
                // model plays it.
                if (playerModel == null) {
                    loadAndPlay(item.track.id)
                } else {
                    play(item.track.id)
                }
            }
        }
    }

    private inner class JoinClickListener : View.OnClickListener {
        override fun onClick(view: View) {
            // When photosCount is 1, the user picks between join and join unsure instead of
            // joining at once.
            if (profile.photosCount == 1) {
                val menu = PopupMenu(activity, view)
                menu.menu.add(0, 0, 0, R.string.group_event_join)
                menu.menu.add(0, 1, 0, R.string.group_event_join_unsure)
                menu.setOnMenuItemClickListener(JoinMenuItemListener())
                menu.show()
                return
            }
            setJoinState(true)
        }

        internal inner class JoinMenuItemListener : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {
                // Item 0 is plain join (true) and item 1 is unsure (false).
                setJoinState(item.itemId == 0)
                return true
            }
        }
    }

    private inner class ProfileLoadCallback internal constructor(private val offset: Int, fragment: Fragment)
        : ApiCallback2<Any>(fragment) {
        override fun onResult(result: Any) {
            val parsed = result as UserProfileParser.Result
            var activity = activity
            // A missing profile shows the error dialog and stops; both OK and cancel leave the
            // screen.
            if (parsed.profile == null && activity != null) {
                AlertDialogs.AlertDialogBuilder(activity)
                        .setTitle(R.string.error)
                        .setMessage(R.string.page_not_found)
                        .setPositiveButton(R.string.ok, ErrorDialogOkListener())
                        .setOnCancelListener(ErrorDialogCancelListener())
                        .show()
                return
            }
            // When the returned id differs from gid, gid takes the returned id and the screen
            // reopens under it; id 42 opens "club42".
            if (gid != parsed.profile!!.user!!.id) {
                gid = parsed.profile!!.user!!.id
                if (activity != null) {
                    setLoadingState(gid)
                    Navigator.open(activity, "club" + gid)
                }
            }
            // Cache and profile are updated before stories are merged, so the containers are built
            // for the final gid.
            Cache.saveProfiles(listOf(parsed.profile!!.user), true)
            profile = parsed.profile
            profile.stories = StoriesController.addContainersForOwner(profile.stories, gid)
            dataLoaded()

            val args = arguments
            // show_change_ava fires once; removing it keeps later reloads from reopening the
            // avatar change.
            val change_ava = args?.getBoolean("show_change_ava", false) ?: false
            if (args != null && change_ava) {
                showChangeAvatar(profile.avatar)
                args.remove("show_change_ava")
            }

            // Counters, invite state and profile state are refreshed before the header, which is
            // redrawn last.
            refreshCounters()
            clearInviteRequest(null)
            updateProfileState()
            // Deactivated profiles skip the offset update, so no further content is requested for
            // them.
            if (!profile.isDeactivated) updateOffset(0, offset)
            refreshHeader()

            setSubtitleText(profile.user!!.fullName)
        }
        private inner class ErrorDialogOkListener : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                val activity = activity
                activity.onBackPressed()
            }
        }

        private inner class ErrorDialogCancelListener : DialogInterface.OnCancelListener {
            override fun onCancel(dialog: DialogInterface) {
                val activity = activity
                activity.onBackPressed()
            }
        }
    }

    private class SpacingDecoration8 : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(rect: Rect, view: View, parent: RecyclerView?, state: RecyclerView.State?) {
            val position = parent!!.getChildAdapterPosition(view)
            // Every item but the last gets right spacing; with 5 items, positions 0 to 3 get it.
            if (position != parent.adapter.itemCount - 1) {
                rect.right = e.a(8F)
            }
        }
    }

    private class SpacingDecoration3 : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(rect: Rect, view: View, parent: RecyclerView?, state: RecyclerView.State?) {
            val position = parent!!.getChildAdapterPosition(view)
            if (position != parent.adapter.itemCount - 1) {
                rect.right = e.a(3F)
            }
        }
    }

    private class SpacingDecoration16 : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(rect: Rect, view: View, parent: RecyclerView?, state: RecyclerView.State?) {
            val position = parent!!.getChildAdapterPosition(view)
            if (position != parent.adapter.itemCount - 1) {
                rect.right = e.a(16F)
            }
        }
    }

    private inner class PhotoHeaderItem(view: View) : ViewItem(view) {
        /**
         * The label is the owner's photo URL, and bind loads it into the photo view.
         */
        override fun getLabel(position: Int): String? = profile.owner.photoUrl

        override fun createViewHolder(group: ViewGroup): BaseHolder<Any> = PhotoHeaderViewHolder(view)

        override fun getSpanSize(): Int = 1

        private inner class PhotoHeaderViewHolder(view: View) : BaseHolder<Any>(view) {
            /**
             * The bound object is not used; the image always comes from this item's own view.
             */
            override fun bind(o: Any) {
                val item = o as ViewItem
                (this@PhotoHeaderItem.view.findViewById<View>(R.id.photo) as VKImageView).load(getLabel(0))
            }
        }
    }

    private object OpenPlaylistClickListener : ItemAdapter.OnItemClickListener<Playlist> {
        override fun onItemClick(v: View, playlist: Playlist, position: Int) {
            PlaylistFragment.Builder(playlist).go(v.context)
        }
    }

    private object PlaylistIdProvider : IdProvider<Playlist> {
        /**
         * The playlist id serves as the item's id in the adapter.
         */
        override fun getId(playlist: Playlist): Long = playlist.id
    }
}
