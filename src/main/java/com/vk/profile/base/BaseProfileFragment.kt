package com.vk.profile.base

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.vk.core.util.Screen
import com.vk.navigation.FragmentLauncher
import com.vk.navigation.NavigationArgs
import com.vk.profile.adapter.ProfileAdapter
import com.vk.profile.adapter.items.ProfileItem
import com.vk.profile.adapter.items.ViewItem
import com.vk.profile.community.CommunityFragment
import com.vk.profile.head.ProfileHead
import com.vk.profile.head.ProfileHeadView
import com.vk.profile.head.WideProfileHead
import com.vk.profile.ui.ProfileFragment
import com.vk.voip.VoipViewModel
import me.brasavel.appkit.utils.MergeRecyclerAdapter
import me.brasavel.appkit.views.UsableRecyclerView
import sova.api.ApiRequest2
import sova.api.ExtendedUserProfile
import sova.api.ResultListener
import sova.api.execute.WallWithProfile
import com.vk.emoji.EmojiManager
import sova.x.NewsEntry
import sova.x.PhotoViewer
import sova.x.R
import sova.x.ReportContentActivity
import sova.x.api.account.BlockUser
import sova.x.fragments.PostListFragment
import sova.x.ui.ItemDividerDecoration
import sova.x.ui.recyclerview.ItemFlagsProvider

/**
 * The profile screen of the owner given by the "id" argument (negative for a community): a list of info items (the
 * header view first, then what buildInfoItems adds) above the owner's wall. The subclass loads through loadWallPosts:
 * one request brings the profile with the first page of the wall, and each next page; its answer goes to onWallLoaded.
 */
abstract class BaseProfileFragment : PostListFragment() {

    protected var uid = 0
        private set
    /** The owner id, negative for a community. */
    val groupId: Int
        get() = uid
    /** The loaded profile; null until the first answer. */
    var profile: ExtendedUserProfile? = null
    /** The rows above the wall, shown by infoAdapter. */
    val infoItems = ArrayList<ProfileItem>()
    lateinit var infoAdapter: ProfileAdapter
    /** The header, made by initHeader. */
    lateinit var headerView: ProfileHeadView
    /** The all posts / owner's posts switch above the wall. */
    lateinit var selector: View
    /** The wall shows only the owner's own posts. */
    var ownerPostsOnly = false
    /** The signed-in user manages this profile (the statistics item shows). */
    var isAdmin = false
    /** The running load of the profile or a wall page. */
    var apiTask: ApiRequest2<*>?
        get() = request
        set(value) {
            request = value
        }
    val isTablet: Boolean
        get() = Screen.isTablet(activity)
    /** Which header the items show: 1 on tablets (the wide one), else 0. */
    val headerType: Int
        get() = if (isTablet) 1 else 0
    /** The header buttons' clicks, by the button's tag. */
    val btnClickListener = View.OnClickListener { v -> onButtonClick(v, v.tag as String) }

    /** The profile's link key ("id1", "club1"). */
    abstract fun sourceKey(): String

    /** The source the wall's entries are marked with. */
    abstract fun wallSource(): String

    /** Sends the request for the profile with the wall page from offset; the answer goes to onWallLoaded. */
    abstract fun loadWallPosts(offset: Int)

    /** Adds the profile's info items below the header. */
    abstract fun buildInfoItems()

    abstract fun addToFavorites()

    abstract fun removeFromFavorites()

    open fun showStats() {}

    /** The menu of the header's "options" button. */
    open fun showOptions(b: View) {}

    /** The number of rows above the wall. */
    open fun infoItemCount(): Int = infoAdapter.itemCount

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uid = arguments?.getInt(NavigationArgs.ID_KEY) ?: 0
        setHasOptionsMenu(true)
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        createAdapter()
        selector = inflater.inflate(R.layout.profile_wall_selector, container, false)
        selector.findViewById<View>(R.id.profile_wall_all_posts).setOnClickListener { showOwnerPosts(false) }
        selector.findViewById<View>(R.id.profile_wall_owner_posts).setOnClickListener { showOwnerPosts(true) }
        initHeader()
        return super.onCreateContentView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (profile != null) bindHeader()
        buildItems()
        refreshList()
    }

    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        if (view != null) {
            buildItems()
            refreshList()
        }
    }

    /** Makes the header view (the wide one on tablets); a subclass showing its header as an item makes none. */
    open fun initHeader() {
        headerView = if (isTablet) WideProfileHead(activity) else ProfileHead(activity)
        onHeaderReady()
    }

    /** The header view was made: its buttons and photo get their clicks. */
    open fun onHeaderReady() {
        headerView.setButtonsClick(btnClickListener)
        headerView.profilePhoto.setOnClickListener {
            val user = profile?.user
            if (!user?.photo.isNullOrEmpty()) PhotoViewer(activity, user!!.photo, user.fullName, object : PhotoViewer.PhotoViewerAdapter() {}).show()
        }
    }

    /** Builds the rows above the wall again: the header, then the info items. */
    open fun buildItems() {
        infoItems.clear()
        if (this::headerView.isInitialized) infoItems.add(ViewItem(headerView))
        if (profile != null) buildInfoItems()
    }

    /** The adapter of the rows above the wall. */
    open fun createAdapter(): UsableRecyclerView.Adapter<*> {
        infoAdapter = ProfileAdapter(infoItems)
        return infoAdapter
    }

    /** The rows above the wall, then the wall. */
    override fun getRecyclerAdapter(): RecyclerView.Adapter<*> {
        val merged = MergeRecyclerAdapter()
        merged.addAdapter(infoAdapter)
        merged.addAdapter(super.getRecyclerAdapter())
        return merged
    }

    /** The list's cards: each row draws as its adapter tells. */
    open fun createSettings(): ItemDividerDecoration = ItemDividerDecoration(list, ItemFlagsProvider { position ->
        val adapter = (list.adapter as? MergeRecyclerAdapter)?.getAdapterForPosition(position) ?: list.adapter
        val inner = (list.adapter as? MergeRecyclerAdapter)?.getPositionInAdapter(position) ?: position
        (adapter as? ItemFlagsProvider)?.getItemFlags(inner) ?: 0
    }, false)

    override fun createListConfig(): ItemDividerDecoration = createSettings()

    override fun toAdapterPosition(index: Int): Int = index + infoItemCount()

    override fun doLoadData(offset: Int, count: Int) {
        loadWallPosts(offset)
    }

    /** Makes the wall's entries, marked with wallSource(). */
    fun getWallCreator(): WallWithProfile.Creator = WallWithProfile.Creator { post, owners -> NewsEntry(post, wallSource(), owners) }

    /**
     * The answer of loadWallPosts: the profile shows (onDataLoaded), then the wall page (an empty first page goes to
     * onEmptyResult). A first answer without a profile shows the error.
     */
    open fun onWallLoaded(result: WallWithProfile.Result, offset: Int) {
        if (result.profile != null) {
            profile = result.profile
            bindHeader()
            onDataLoaded()
            dataLoaded()
        } else if (profile == null) {
            onError(getString(R.string.page_not_found))
            return
        }
        val more = offset + result.wall.size < result.wall.total && result.wall.isNotEmpty()
        if (result.wall.isEmpty()) onEmptyResult(offset, result.wall.total) else onDataLoaded(result.wall, more)
    }

    /** The profile was loaded: its rows are built again. */
    open fun onDataLoaded() {
        buildItems()
        refreshList()
        updateOptionsMenu()
    }

    /** A wall page from offset brought no posts (total: the wall's posts): the wall ends there. */
    open fun onEmptyResult(offset: Int, total: Int) {
        onDataLoaded(emptyList<NewsEntry>(), false)
        if (offset == 0) showEmptyState()
    }

    private fun bindHeader() {
        val profile = profile ?: return
        setTitle(profile.user.fullName)
        if (!this::headerView.isInitialized) return
        headerView.profileName.text = EmojiManager.getInstance(activity).replaceEmoji(profile.user.fullName)
        // the line under the name: the broadcast track (the parser's about), else the status
        val line = profile.about ?: profile.activity
        headerView.lastSeen.text = line
        headerView.lastSeen.visibility = if (line.isNullOrEmpty()) View.GONE else View.VISIBLE
        headerView.applyPlaceholderAndScrims()
        if (profile.isDeactivated) {
            headerView.hideButtonsAndAlignName()
            headerView.bannedAvatarPlaceholder().show()
        } else {
            headerView.updateButtonVisibility(profile)
            if (profile.user.photo.isNullOrEmpty()) headerView.defaultAvatarPlaceholder().show() else headerView.profilePhoto.load(profile.user.photo)
        }
    }

    /** Shows the rows again. */
    fun refreshList() {
        infoAdapter.notifyDataSetChanged()
        updateList()
    }

    /** Loads the profile and the wall's first page again. */
    fun reloadProfile() {
        reload()
    }

    fun setMoreAvailable(more: Boolean) {
        hasMore = more
    }

    /** The wall shows that it has no posts. */
    fun showEmptyState() {
        showEmptyMessage(getString(R.string.profile_wall_empty))
    }

    private fun showOwnerPosts(ownerOnly: Boolean) {
        if (ownerPostsOnly == ownerOnly) return
        ownerPostsOnly = ownerOnly
        reloadProfile()
    }

    override fun shouldIncludeEntry(entry: NewsEntry): Boolean = !ownerPostsOnly || entry.sourceId == uid

    /** Shown inside another screen (no toolbar menu of its own). */
    fun isEmbedded(): Boolean = arguments?.getBoolean("embedded") == true

    /** Shown as others see it. */
    fun isPreviewMode(): Boolean = arguments?.getBoolean("preview") == true

    fun updateOptionsMenu() {
        activity?.invalidateOptionsMenu()
    }

    /** The header's buttons: write a message, add as a friend, edit the own profile, the options menu. */
    open fun onButtonClick(v: View, tag: String) {
        when (tag) {
            "message" -> sova.app.fragments.messages.chat.ChatFragment.Builder().withPeerId(uid).withEntryPoint(wallSource()).startNow(activity)
            "options" -> showOptions(v)
            "edit" -> com.vk.webapp.VkUiProfileEditFragment.ProfileEditNavigator().go(activity)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        val profile = profile ?: return
        if (isEmbedded()) return
        inflater.inflate(R.menu.profile, menu)
        menu.findItem(R.id.favorites).setTitle(if (profile.isFavorite) R.string.favorites_remove else R.string.favorites_add)
        menu.findItem(R.id.stats).isVisible = isAdmin
        menu.findItem(R.id.block).setTitle(if (profile.isBlocked) R.string.profile_unblock else R.string.profile_block)
        menu.findItem(R.id.call).isVisible = profile.canCall
        menu.findItem(R.id.edit_group).isVisible = false
        menu.findItem(R.id.invite).isVisible = false
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val profile = profile ?: return false
        when (item.itemId) {
            R.id.favorites -> if (profile.isFavorite) removeFromFavorites() else addToFavorites()
            R.id.stats -> showStats()
            R.id.call -> VoipViewModel.startCall(profile.user, wallSource())
            R.id.report -> startActivity(Intent(activity, ReportContentActivity::class.java).putExtra("itemID", uid)
                    .putExtra("ownerID", uid).putExtra("type", "user"))
            R.id.block -> BlockUser(uid, !profile.isBlocked).setCallback(object : ResultListener<Boolean> {
                override fun onResult(result: Boolean) {
                    profile.isBlocked = !profile.isBlocked
                    updateOptionsMenu()
                }

                override fun onError(error: ApiRequest2.ApiError) {
                    Toast.makeText(activity, error.message, Toast.LENGTH_SHORT).show()
                }
            }).wrapProgress(activity).exec()
            else -> return false
        }
        return true
    }

    /**
     * Opens the profile of a user (id > 0) or a community (id < 0).
     */
    open class ProfileArgs(id: Int) : FragmentLauncher(if (id < 0) CommunityFragment::class.java else ProfileFragment::class.java) {
        init {
            args.putInt(NavigationArgs.ID_KEY, id)
        }

        /** requestInfo: what the screen was opened for (a friend request's message and the like). */
        constructor(id: Int, requestInfo: String?) : this(id) {
            args.putString("request_info", requestInfo)
        }

        /** Where the profile was opened from, for the statistics. */
        fun setRef(ref: String?): ProfileArgs {
            args.putString("ref", ref)
            return this
        }
    }
}
