package com.vk.apps

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.util.DiffUtil
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import com.vk.api.apps.AddToMenu
import com.vk.api.apps.GetVkApps
import com.vk.api.apps.RemoveFromMenu
import com.vk.common.base.Measurable
import com.vk.common.fragment.BaseFragment
import com.vk.core.drawable.TintedDrawable
import com.vk.core.util.Screen
import com.vk.core.util.ToastUtils
import com.vk.dto.apps.AppsSection
import com.vk.extensions.find
import com.vk.extensions.setGuardedClick
import com.vk.extensions.setGuardedClickListener
import com.vk.imageloader.view.VKSnippetImageView
import com.vk.lists.AbstractPaginatedView
import com.vk.lists.Paginator
import com.vk.lists.RecyclerPaginatedView
import com.vk.lists.RetryListener
import com.vk.menu.MenuAppsCache
import com.vk.navigation.FragmentLauncher
import com.vk.webapp.helpers.EmbeddedAppLauncher
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer
import io.reactivex.Observable
import me.brasavel.appkit.utils.Dimens
import sova.x.AlertDialogs
import sova.x.R
import sova.x.ViewUtils
import sova.x.api.apps.AppsUninstall
import sova.x.data.ApiApplication
import sova.x.data.VKList
import sova.x.analytics.FragmentAnalytics
import sova.x.ui.ItemDividerDecoration
import sova.ui.holder.BaseHolder
import sova.x.ui.recyclerview.ItemFlagsProvider
import sova.app.utils.L

/**
 * A fragment that allows view & edit vk apps list
 */
class AppsFragment : BaseFragment(), Paginator.PaginationCallbacks<VKList<AppsSection>> {

    /**
     * Dismisses the uninstall confirmation dialog
     */
    private object UninstallCancelListener: DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    /**
     * Dismisses the remove from favorites confirmation dialog
     */
    private object RemoveFavoriteCancelListener: DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            di.dismiss()
        }
    }

    lateinit var toolbar: Toolbar
    lateinit var recyclerPaginatedView: RecyclerPaginatedView

    /**
     * [RecyclerView.Adapter] recycler view adapter
     */
    lateinit var adapter: AppsAdapter

    /**
     * Interface for managing more data loading
     */
    lateinit var helper: Paginator

    /**
     * The first view type
     */
    private val TYPE_HEADER = 0

    /**
     * The second view type
     */
    private val TYPE_APP = 1

    /**
     * Section selected - opened as separate section ([sectionId] is not empty)
     */
    private var sectionSelected: Boolean = false

    /**
     * Section id as [String]
     */
    private var sectionId: String? = null

    /**
     * [CompositeDisposable] contains all services requests
     */
    private val disposables = CompositeDisposable()

    /**
     * Inflates the layout view into [ViewGroup]
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_base_fragment, group, false)
        toolbar = view.find(R.id.toolbar)
        ViewUtils.setNavigationIcon(toolbar, R.drawable.ic_back_24)
        // An empty or missing title falls back to the generic apps title.
        val title = arguments.getString("title")
        toolbar.setTitle(if (title.isNullOrEmpty()) getString(R.string.menu_apps) else title)
        toolbar.setNavigationOnClickListener { FragmentAnalytics.trackBack(this) }
        sectionId = arguments.getString("sectionId")
        // A non-empty sectionId switches to single-section mode, which has no section headers and
        // no divider decoration.
        if (!TextUtils.isEmpty(sectionId)) {
            sectionSelected = true
        }
        /*
        * Instantiates [RecyclerPaginatedView]
        *     - displaying [RecyclerView] items
        *     - initialize layout manager
        *
        * Initializes [AppsAdapter]
        */
        recyclerPaginatedView = view.find(R.id.rpb_list)
        recyclerPaginatedView.setLayoutType(AbstractPaginatedView.LayoutType.LINEAR).build()

        adapter = AppsAdapter()
        recyclerPaginatedView.setAdapter(adapter)
        helper = Paginator.builder(this).buildAndBind(recyclerPaginatedView).apply {
            reset()
        }

        val padding = Dimens.dp(8f)
        val dividerDecoration = object : ItemDividerDecoration(recyclerPaginatedView.recyclerView,
                this@AppsFragment.adapter, !Screen.isTablet(activity)) {
            override fun adjustOffsets(outRect: Rect, itemPosition: Int) {
                super.adjustOffsets(outRect, itemPosition)
                // The first item gets extra top padding instead.
                if (itemPosition == 0) {
                    outRect.top += padding
                } else if (this@AppsFragment.adapter.getItemFlags(itemPosition) == 4) {
                    outRect.bottom += padding
                }
            }
        }.apply {
            setPaddings(Dimens.dp(2f), Dimens.dp(3f), 0, 0)
        }

        // Dividers are used only for the full catalog, not for a single opened section.
        if (!sectionSelected) {
            recyclerPaginatedView.recyclerView.addItemDecoration(dividerDecoration)
        }
        return view
    }

    /**
     * Loads all application compatible with sections data
     */
    override fun loadNext(offset: String?, paginator: Paginator): Observable<VKList<AppsSection>> =
            GetVkApps(sectionId).toObservable()

    /**
     * Loads all application compatible with sections data
     * @param reload means it new reload
     */
    override fun loadFirstPage(paginator: Paginator, reload: Boolean): Observable<VKList<AppsSection>> =
            GetVkApps(sectionId).toObservable()

    /**
     * Handle [VKList<AppsSection>] (catalog listing) elements list and update UI with [AppsAdapter]
     */
    override fun onNewData(observable: Observable<VKList<AppsSection>>?, reload: Boolean, paginator: Paginator?) {
        observable?.subscribe({
            val list = VKList<BaseItem>()
            var isFirst = true
            for (section in it) {
                val sectionItem = SectionItem(section)
                // isFirst is cleared by the first section even when that section has no apps and
                // its header is dropped. The next header then gets 2.
                if (!isFirst) {
                    sectionItem.setViewType(2)
                } else {
                    isFirst = false
                }
                // Headers are added only for sections that have apps, and never when a single
                // section is shown.
                if (section.items.isNotEmpty() && !sectionSelected) {
                    list.add(sectionItem)
                }
                for (app in section.items) {
                    list.add(AppItem(app))
                }
                val l: List<BaseItem> = list
                // The list keeps growing across sections, so each pass marks the current last item
                // with 4. With sections A(2 apps) and B(3 apps), A's second app and B's third app
                // both end up with span 4. A section with no apps adds nothing, so the previous
                // mark stays.
                l.lastOrNull()?.setViewType(4)
                adapter.setItems(l)
                paginator?.reset()
            }
        }, LoadErrorLogger)?.let { disposables.add(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // 101 is the request code used both when a section is opened and when an embedded app is
        // launched. -1 is Activity.RESULT_OK, so the list reloads only on success.
        if (requestCode == 101 && resultCode == -1) {
            helper.reload()
        }
    }

    /**
     * Abstract item (is measurable)
     */
    abstract inner class BaseItem : Measurable() {

        /**
         * Type of view item
         * default value is 1
         */
        private var viewType: Int = 1

        /**
         * Sets custom item view type
         */
        fun setViewType(viewType: Int) {
            this.viewType = viewType
        }

        /**
         * Gets view type of item
         */
        fun getViewType() = viewType

        /**
         *  Checks if items are the same (by checking items sizes and item types)
         */
        fun isSameAs(item: BaseItem) = getSize() == item.getSize() && isSameItemType(item)

        /**
         * Checks if items are the same (by checking items sizes, view types and content types)
         */
        fun hasSameContent(item: BaseItem) = getSize() == item.getSize() && viewType == item.viewType && hasSameContentType(item)

        /**
         * Checks if two items are the same
         */
        protected abstract fun isSameItemType(item: Measurable): Boolean

        /**
         * Checks if content of two items equals
         */
        protected abstract fun hasSameContentType(item: Measurable): Boolean
    }

    /**
     * Secondary section item type that contains catalog section
     */
    inner class SectionItem(private val section: AppsSection) : BaseItem() {

        fun getSection(): AppsSection {
            return section
        }

        /**
         * Gets item size from item header
         */
        override fun getSize() = TYPE_HEADER

        /**
         * Checks if two items are the same (checking by sections ids)
         */
        override fun isSameItemType(item: Measurable) = item is SectionItem
                && item.section.sectionId == section.sectionId

        /**
         * Check if previous sections equals section instance
         */
        override fun hasSameContentType(item: Measurable) = item is SectionItem && section == item.section
    }

    /**
     * Vk Apps item type
     */
    inner class AppItem(private val application: ApiApplication) : BaseItem() {

        fun getApplication(): ApiApplication {
            return application
        }

        override fun getSize() = TYPE_APP

        override fun isSameItemType(item: Measurable) =
                item is AppItem && item.application.id == application.id

        override fun hasSameContentType(item: Measurable) =
                item is AppItem && application == item.application
    }

    /**
     * RecyclerView Adapter instance that contains items
     */
    inner class AppsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RetryListener, ItemFlagsProvider {

        /**
         * List of [BaseItem] items
         */
        private val items = ArrayList<BaseItem>()

        /**
         * Replaces the contents of a view (called by the layout manager)
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder is HeaderViewHolder) {
                holder.setItem(items[position] as SectionItem)
            } else if (holder is AppViewHolder) {
                holder.setItem(items[position] as AppItem)
            }
        }

        /**
         * Called when RecyclerView needs a new [RecyclerView.ViewHolder] of the given type to
         * represent an item
         */
        override fun onCreateViewHolder(group: ViewGroup, holderByType: Int) =
                if (holderByType == TYPE_HEADER) HeaderViewHolder(group) else AppViewHolder(group)

        override fun getItemCount() = items.size

        fun setItems(items: List<BaseItem>) {
            // ItemDiffCallback keeps a reference to this.items, not a copy, so the diff must be
            // calculated before clear() and addAll(). Otherwise the old and new lists would
            // already be equal.
            val result = DiffUtil.calculateDiff(ItemDiffCallback(this.items, items))
            this.items.clear()
            this.items.addAll(items)
            // Updates are dispatched only after the contents are replaced, so the adapter reports
            // the new items while the notifications run.
            result.dispatchUpdatesTo(this)
        }

        /**
         * The view type is the item's size(), which is TYPE_HEADER (0) for sections and TYPE_APP
         * (1) for apps. onCreateViewHolder creates a HeaderViewHolder for 0 and an AppViewHolder
         * for anything else.
         */
        override fun getItemViewType(i: Int) = items[i].getSize()

        /**
         * The span is the item's viewType field: 1 by default, 2 for every section header after
         * the first, and 4 for the last item of a section. The divider decoration reads it to add
         * padding.
         */
        override fun getItemFlags(position: Int) = items[position].getViewType()

        override fun onRetry() {
            // Retrying empties the list. The diff then dispatches the removal of every row.
            setItems(ArrayList())
        }
    }

    /**
     * Holder for an item of [TYPE_HEADER]
     */
    inner class HeaderViewHolder(
            group: ViewGroup
    ) : BaseHolder<SectionItem>(R.layout.apps_fragment_header_item, group), View.OnClickListener {

        private val button: View = itemView.find(R.id.button)
        private val title: TextView = itemView.find(R.id.title)

        /**
         * On click listener initializer for view section item
         */
        init {
            itemView.setGuardedClickListener(this)
            button.setGuardedClickListener(this)
        }

        /**
         * Shows the section title and the button when the section has more apps
         */
        override fun bind(item: SectionItem?) {
            val s = item?.getSection()
            title.text = s?.title
            // The button appears only when the section has more apps than are shown.
            button.visibility = if (s != null && s.hasMore() ) View.VISIBLE else View.GONE
        }

        override fun onClick(view: View) {
            // The whole row and the button share this listener, so hasMore is checked again here.
            // Tapping a complete section does nothing.
            item?.getSection()?.let { if (it.hasMore()) {
                // The section is opened with code 101, so changes made inside it reload this list
                // on return.
                AppsFragment.Builder()
                        .setSectionId(it.sectionId)
                        .setTitle(it.title)
                        .startFragmentForResult(this@AppsFragment, 101)
            }
            }
        }
    }

    /**
     * Holder for an item of [TYPE_APP]
     */
    inner class AppViewHolder(
            group: ViewGroup
    ) : BaseHolder<AppItem>(R.layout.item_app, group) {

        private val icon: VKSnippetImageView = itemView.find(R.id.icon)
        private val title: TextView = itemView.find(R.id.title)
        private val subtitle: TextView = itemView.find(R.id.subtitle)
        private val optionsButton: ImageView = itemView.find(R.id.options_btn)

        /**
         * On click listener initializer for view item button
         */
        init {
            // Launching with code 101 lets onActivityResult reload the list when the app returns
            // RESULT_OK.
            itemView.setGuardedClick {
                EmbeddedAppLauncher.openEmbeddedAppFromFragment(item.getApplication(),
                        this@AppsFragment, 101).disposeOnDestroy()
            }
            icon.setType(5)
            optionsButton.setGuardedClick { showPopupMenu(getOptionsButton(), item.getApplication()) }
        }

        /**
         * Gets the options button the popup menu is anchored to
         */
        fun getOptionsButton(): ImageView {
            return optionsButton
        }

        /**
         * Shows the app title, description, favorite mark and icon
         */
        override fun bind(item: AppItem?) {
            // A null item leaves the previous contents of the recycled view in place.
            if (item == null) {
                return
            }
            val application = item.getApplication()
            title.text = application.title
            // Visibility is set in both branches for the same recycling reason.
            if (application.description.isNullOrEmpty()) {
                subtitle.visibility = View.GONE
            } else {
                subtitle.visibility = View.VISIBLE
                subtitle.text = application.description
            }
            // The options menu is hidden for apps that aren't installed.
            optionsButton.visibility = if(!application.isInstalled) View.GONE else View.VISIBLE
            if (application.isFavorite) {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        TintedDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_favorite_16)!!,
                                ContextCompat.getColor(activity, R.color.light_blue)), null)
                title.compoundDrawablePadding = Dimens.dp(4f)
            } else {
                // Holders are recycled, so the favorite mark is cleared explicitly. A reused view
                // would otherwise keep the icon of a previous app.
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
            }
            icon.load(application.icon.findClosestByWidth(200)?.url)
        }

        /**
         * Shows popup menu for app selected
         */
        private fun showPopupMenu(view: View, application: ApiApplication) {
            val popupMenu = PopupMenu(view.context, view)
            // The label reflects the favorite state of the application bound to this holder. The
            // click branch checks that same object, so the label and the action agree.
            popupMenu.menu.add(0, R.id.favorites, 0, if (!application.isFavorite) R.string.vk_apps_add_to_favorite else R.string.vk_apps_remove_from_favorites)
            popupMenu.menu.add(0, R.id.uninstall_app, 0, R.string.vk_apps_uninstall)
            popupMenu.setOnMenuItemClickListener {
                if (it.getItemId() == R.id.uninstall_app) {
                    confirmUninstall(this@AppsFragment, application)
                } else if (it.getItemId() == R.id.favorites) {
                    // Removing from favorites asks for confirmation first, while adding runs at
                    // once.
                    if (application.isFavorite) {
                        confirmRemoveFromFavorites(this@AppsFragment, application)
                    } else {
                        addToFavorites(this@AppsFragment, application.id)
                    }
                }
                true
            }
            popupMenu.show()
        }
    }

    class Builder : FragmentLauncher(AppsFragment::class.java) {

        /**
         * Sets the id of the section to open
         */
        fun setSectionId(sectionId: String?): Builder {
            // The key must match the one onCreateView reads for sectionId.
            args.putString("sectionId", sectionId)
            return this
        }

        /**
         * Sets fragment title from string
         */
        fun setTitle(title: String?): Builder {
            // The key must match the one onCreateView reads for the title.
            args.putString("title", title)
            return this
        }
    }

    companion object {

        /**
         * Adds the app to the favorites menu
         */
        fun addToFavorites(fragment: AppsFragment, appId: Int) {
            // The request is kept in the fragment's disposables, together with the remove and
            // uninstall requests.
            fragment.disposables.add(AddToMenu(appId).toUiObservable()
                    .subscribe({
                        bol: Boolean ->
                        if (bol) {
                            // Everything happens only when the server answers true. A false answer
                            // shows nothing and changes nothing.
                            ToastUtils.showToast(R.string.vk_apps_service_added_to_favorites)
                            // The menu cache, this list and the parent's result are all updated,
                            // so every place showing the apps menu picks up the change.
                            MenuAppsCache.refreshApps()
                            fragment.helper.reload()
                            fragment.setResultAndFinish()
                        }
                    }, AddToFavoritesErrorLogger))
        }

        /**
         * Removes the app from the favorites menu
         */
        fun removeFromFavorites(fragment: AppsFragment, appId: Int) {
            fragment.disposables.add(RemoveFromMenu(appId)
                    .toUiObservable()
                    .subscribe({
                        if (it) {
                            // Unlike adding, removal shows no toast; the confirmation dialog
                            // already told the user.
                            MenuAppsCache.refreshApps()
                            fragment.helper.reload()
                            fragment.setResultAndFinish()
                        }
                    }, RemoveFromFavoritesErrorLogger))
        }

        /**
         * Uninstalls the app after the user confirmed it
         */
        fun uninstall(fragment: AppsFragment, appId: Int) {
            fragment.disposables.add(AppsUninstall(appId).toUiObservable()
                    .subscribe({
                        if (it) {
                            ToastUtils.showToast(R.string.vk_apps_uninstalled)
                            MenuAppsCache.refreshApps()
                            fragment.helper.reload()
                            fragment.setResultAndFinish()
                        }
                    }, UninstallErrorLogger))
        }

        /**
         * Shows 'uninstall' alert dialog or cancel the task
         */
        fun confirmUninstall(fragment: AppsFragment, application: ApiApplication) {
            AlertDialogs.AlertDialogBuilder(fragment.activity)
                    .setTitle(R.string.vk_apps_uninstall)
                    .setMessage(fragment.getString(R.string.vk_apps_service_removed, application.title))
                    .setPositiveButton(R.string.delete, DialogInterface.OnClickListener { _, _ ->
                        uninstall(fragment, application.id)
                    })
                    .setNegativeButton(R.string.cancel, UninstallCancelListener)
                    .show()
        }

        /**
         * Shows 'remove from favorites' alert dialog or cancel the task
         */
        fun confirmRemoveFromFavorites(fragment: AppsFragment, application: ApiApplication) {
            AlertDialogs.AlertDialogBuilder(fragment.activity)
                    .setTitle(R.string.vk_apps_remove_from_favorites)
                    .setMessage(fragment.getString(R.string.vk_apps_remove_from_favorites_confirmation, application.title))
                    .setPositiveButton(R.string.apps_remove_action, DialogInterface.OnClickListener { _, _ ->
                        removeFromFavorites(fragment, application.id)
                    })
                    .setNegativeButton(R.string.cancel, RemoveFavoriteCancelListener)
                    .show()
        }

        /**
         * Sends a result to parent
         */
        fun AppsFragment.setResultAndFinish() {
            // This only sets RESULT_OK with an empty Intent. A parent AppsFragment that started
            // this one with code 101 then refreshes. The activity is not finished here.
            activity?.setResult(Activity.RESULT_OK, Intent())
        }
    }

    /**
     * The error logger object for logging throws as errors on loading the paginated data
     */
    private object LoadErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            // Load failures are only logged, and the list keeps whatever it showed before.
            L.d(t)
        }
    }

    /**
     * The error logger object for logging throws as errors on adding to favorites data
     */
    private object AddToFavoritesErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            L.d(t)
        }
    }

    /**
     * The error logger object for logging throws as errors on removing from favorites data
     */
    private object RemoveFromFavoritesErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            L.d(t)
        }
    }

    /**
     * The error logger object for logging throws as errors on apps uninstall data
     */
    private object UninstallErrorLogger : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            L.d(t)
        }
    }

    /**
     * [DiffUtil] for dispatch updates on item changes
     */
    class ItemDiffCallback(
            private val oldItems: List<BaseItem>,
            private val newItems: List<BaseItem>
    ): DiffUtil.Callback() {
        override fun getOldListSize(): Int = oldItems.size
        override fun getNewListSize(): Int = newItems.size
        /**
         * Items match by kind and id (section id or application id). Contents match by equality of
         * the wrapped section or application plus the span.
         */
        override fun areItemsTheSame(i1: Int, i2: Int): Boolean = oldItems[i1].isSameAs(newItems[i2])
        override fun areContentsTheSame(i1: Int, i2: Int): Boolean = oldItems[i1].hasSameContent(newItems[i2])
    }
}
