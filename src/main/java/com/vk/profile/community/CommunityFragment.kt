package com.vk.profile.community

import android.app.Fragment
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.PopupMenu
import com.vk.imageloader.view.VKImageView
import com.vk.music.dto.Playlist
import com.vk.music.fragment.PlaylistFragment
import com.vk.music.view.adapter.IdProvider
import com.vk.music.view.adapter.ItemAdapter
import com.vk.navigation.FragmentLauncher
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
import sova.x.R
import sova.x.audio.AudioFacade
import sova.x.audio.player.PlayerState
import sova.x.auth.AuthUtils
import sova.x.data.Groups
import sova.x.fragments.GroupMembersFragment
import sova.x.fragments.ProfileDetailsFragment
import sova.x.fragments.WikiViewFragment
import sova.x.fragments.money.CreateTransferFragment
import sova.x.fragments.photos.PhotoListFragment

class CommunityFragment : Fragment() {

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
            PlaylistFragment.Builder(playlist).start(v.context)
        }
    }

    private object PlaylistIdProvider : IdProvider<Playlist> {
        /**
         * The playlist id serves as the item's id in the adapter.
         */
        override fun getId(playlist: Playlist): Long = playlist.id
    }
}
