/*
 * Builds and drives the notification settings list, a flat list of AdapterItem rows whose view
 * type follows from which of their fields is set. bindSettings rebuilds the whole list from a
 * server result, and the update and refresh methods patch single rows in place. They find those
 * rows by category id or settings key through the predicate objects. The do-not-disturb row, its
 * options dialog and setMuteUntil form a loop: a choice stores a new end time, then the row is
 * rebuilt so its title, text and click action match the new state. The adapter also supplies
 * grouping and item flags for the grid decoration.
 */
package com.vk.notifications.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.vk.api.notifications.GetNotificationsSettings
import com.vk.common.animation.GridSpanLookup
import com.vk.common.animation.TextHolder
import com.vk.common.view.SpacerView
import com.vk.common.view.settings.SettingsInfoView
import com.vk.core.util.AppPreferences
import com.vk.dto.notifications.settings.NotificationSettingsCategory
import com.vk.lists.ItemListAdapter
import com.vk.lists.ListUtils
import com.vk.navigation.FragmentLauncher
import com.vk.pushes.dispatch.DndSettings
import com.vk.pushes.dispatch.NotificationUtils2
import sova.x.AlertDialogs
import sova.x.R
import sova.x.TimeUtils
import sova.x.fragments.NotificationsAdvancedSettingsFragment
import sova.x.fragments.SettingsNotificationsFragment
import sova.x.ui.recyclerview.ItemFlagsProvider

class NotificationsSettingsAdapter(val context: Context) : ItemListAdapter<NotificationsSettingsAdapter.AdapterItem, RecyclerView.ViewHolder>(), GridSpanLookup.ItemGrouping, ItemFlagsProvider {

    /**
     * Built with this adapter as its ItemGrouping, so its flags depend on isGroupedWithNext and
     * getCount below.
     */
    private val spanLookup = GridSpanLookup(this)

    override fun isGroupedWithNext(position: Int): Boolean {
        if (position < itemCount - 1) {
            // Any row followed by a title row is grouped with it, and so is the fourth row from
            // the end; with 20 rows, row 16 is grouped with row 17. The last row is never grouped.
            return position == itemCount - 4 || getItemViewType(position + 1) == 0
        }
        return false
    }

    override fun getCount(): Int = itemCount

    override fun getItemFlags(position: Int): Int {
        return spanLookup.getItemFlags(position)
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).type
    }

    /**
     * Types match AdapterItem.type: 0 is a title, 1 a category, 2 an info row and 3 the marked
     * system-notifications row. The value -1, which the shared separator item yields, falls
     * through to a spacer.
     */
    override fun onCreateViewHolder(group: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> TextHolder(group)
            1 -> CategoryViewHolder(group)
            2 -> SettingsInfoView.InfoViewHolder(context)
            3 -> SystemNotificationsHolder(group)
            else -> SpacerView.Factory.createViewHolder(context)
        }
    }

    /**
     * Spacer and system-notifications holders take no data, so they are not bound. The title!!
     * holds because a TextHolder only comes from type 0, which requires a non-null title.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CategoryViewHolder) {
            holder.bind(getItem(position).category)
        } else if (holder is TextHolder) {
            holder.bindText(getItem(position).title!!)
        } else if (holder is SettingsInfoView.InfoViewHolder) {
            (holder.itemView as SettingsInfoView).setData(getItem(position).settingsInfo)
        }
    }

    /**
     * Row order: a leading block that depends on whether system notifications are on, then the
     * messages block, one block per server section, and the advanced-settings row between
     * separators. The list is cleared first, so each call replaces everything.
     */
    fun bindSettings(settings: GetNotificationsSettings.SettingsResult) {
        items.items.clear()

        if (NotificationUtils2.areNotificationsEnabled2(context)) {
            items.items.add(separatorItem)
            items.items.add(buildDndItem())
            items.items.add(separatorItem)
        } else {
            // With notifications off, the DND row is left out and a marked row (type 3) takes its
            // place, so no row carries the do_not_disturb key.
            items.items.add(separatorItem)
            val markedItem = AdapterItem(null, null, null)
            markedItem.setMarked(true)
            items.items.add(markedItem)
        }

        items.items.add(AdapterItem(null, context.getString(R.string.messages), null))
        items.items.add(buildPrivateMessagesItem())
        items.items.add(buildChatMessagesItem())
        items.items.add(separatorItem)

        settings.settings.forEach { section ->
            items.items.add(AdapterItem(null, section.title, null))

            val categories = section.categories
            // A section with null categories adds only its title and no closing separator; null
            // entries inside the list are skipped.
            if (categories != null) {
                categories.forEach { category ->
                    category ?: return@forEach
                    when (category.id) {
                        "ignored_sources" -> {
                            // The count is written into the category object itself, which
                            // CategoryViewHolder shows as the subtitle when no option is selected.
                            // Zero gives null, which hides the subtitle; for 3 sources, the plural
                            // string is chosen and formatted with 3.
                            category.description = if (settings.ignoreSourceCount > 0) {
                                context.resources.getQuantityString(R.plurals.not_sources, settings.ignoreSourceCount, settings.ignoreSourceCount)
                            } else {
                                null
                            }
                            items.items.add(AdapterItem(category, null, null))
                        }
                        "new_posts" -> {
                            category.description = if (settings.sourceCount > 0) {
                                context.resources.getQuantityString(R.plurals.not_sources, settings.sourceCount, settings.sourceCount)
                            } else {
                                null
                            }
                            items.items.add(AdapterItem(category, null, null))
                        }
                        else -> items.items.add(AdapterItem(category, null, null))
                    }
                }

                items.items.add(separatorItem)
            }
        }

        items.items.add(separatorItem)

        items.items.add(AdapterItem(null, null, SettingsInfoView.InfoItem(
                context.getString(R.string.sett_notifications_advanced), null, null,
                View.OnClickListener { FragmentLauncher.start(SettingsNotificationsFragment::class.java, context) })))
        items.items.add(separatorItem)

        items.notifyChanged()
    }

    /**
     * Changes the description of the new_posts row found by id and redraws the whole list; if no
     * such row exists, only the redraw happens. Counts follow the same rules as in bindSettings.
     */
    fun updateNewPostsCount(count: Int) {
        val newPostsItem = findItem(NewPostsPredicate)
        if (count > 0) {
            newPostsItem?.category?.description = context.resources.getQuantityString(R.plurals.not_sources, count, count)
        } else {
            newPostsItem?.category?.description = null
        }
        notifyDataSetChanged()
    }

    /**
     * Same as updateNewPostsCount, but for the ignored_sources row.
     */
    fun updateIgnoredSourcesCount(count: Int) {
        val item = findItem(IgnoredSourcesPredicate)
        if (count > 0) {
            item?.category?.description = context.resources.getQuantityString(R.plurals.not_sources, count, count)
        } else {
            item?.category?.description = null
        }
        notifyDataSetChanged()
    }

    /**
     * Replaces the row matched by its key with a new item from the same builder that bindSettings
     * uses.
     */
    fun refreshPrivateMessages() {
        replaceItemWhere(PrivateMessagesPredicate, buildPrivateMessagesItem())
    }

    fun refreshChatMessages() {
        replaceItemWhere(ChatMessagesPredicate, buildChatMessagesItem())
    }

    private fun buildPrivateMessagesItem(): AdapterItem {
        return AdapterItem(null, null, SettingsInfoView.InfoItem(
                context.getString(R.string.sett_notifications_messages_private), null,
                R.drawable.ic_not_messages_28,
                View.OnClickListener {
                    // The target screen receives its type and title through this bundle; the chats
                    // builder differs only in these values and the icon.
                    val bundle = Bundle()
                    bundle.putString("type", "PrivateMessages")
                    bundle.putString("title", context.getString(R.string.sett_notifications_messages_private))
                    FragmentLauncher.start(NotificationsAdvancedSettingsFragment::class.java, bundle, context)
                },
                "private_messages"))
    }

    private fun buildChatMessagesItem(): AdapterItem {
        return AdapterItem(null, null, SettingsInfoView.InfoItem(
                context.getString(R.string.sett_notifications_messages_chats), null,
                R.drawable.ic_not_messages_group_chat_28,
                View.OnClickListener {
                    val bundle = Bundle()
                    bundle.putString("type", "ChatMessages")
                    bundle.putString("title", context.getString(R.string.sett_notifications_messages_chats))
                    FragmentLauncher.start(NotificationsAdvancedSettingsFragment::class.java, bundle, context)
                },
                "chat_messages"))
    }

    /**
     * Both states use the key do_not_disturb, so DndPredicate finds the row whichever state it was
     * built in. Inside the click lambdas, this still refers to the adapter, because Kotlin lambdas
     * do not rebind it.
     */
    private fun buildDndItem(): AdapterItem {
        val model: SettingsInfoView.InfoItem
        if (DndSettings.isDndActive) {
            val title = context.getString(R.string.sett_dnd_cancel)
            // The time left (mute end minus now, in ms) is divided by 1000 and truncated to Int
            // before formatting, so 90500 becomes 90.
            val description = context.getString(R.string.sett_dnd_desc, TimeUtils.formatDuration(((DndSettings.serverTime - DndSettings.muteEndMillis) / 1000).toInt()))

            // Tapping while DND is active clears the mute time and rebuilds this row from the
            // current DndSettings state.
            model = SettingsInfoView.InfoItem(title, description, null, View.OnClickListener {
                DndSettings.resetMuteTime()
                refreshDndItem(this)
            }, "do_not_disturb")
        } else {
            val title = context.getString(R.string.chat_dnd)
            model = SettingsInfoView.InfoItem(title, null, null, View.OnClickListener {
                showDndOptions(this)
            }, "do_not_disturb")
        }
        return AdapterItem(null, null, model)
    }

    /**
     * Matches rows by category id alone, so a different category object with the same id still
     * matches its row.
     */
    class CategoryPredicate(private val category: NotificationSettingsCategory) : ListUtils.Predicate2<AdapterItem> {
        override fun test(t: AdapterItem): Boolean {
            return t.category?.id == category.id
        }
    }

    private object NewPostsPredicate : ListUtils.Predicate2<AdapterItem> {
        override fun test(t: AdapterItem): Boolean {
            return t.category?.id == "new_posts"
        }
    }

    private object IgnoredSourcesPredicate : ListUtils.Predicate2<AdapterItem> {
        override fun test(t: AdapterItem): Boolean {
            return t.category?.id == "ignored_sources"
        }
    }

    private object PrivateMessagesPredicate : ListUtils.Predicate2<AdapterItem> {
        override fun test(t: AdapterItem): Boolean {
            return t.settingsInfo?.key == "private_messages"
        }
    }

    private object ChatMessagesPredicate : ListUtils.Predicate2<AdapterItem> {
        override fun test(t: AdapterItem): Boolean {
            return t.settingsInfo?.key == "chat_messages"
        }
    }

    private object DndPredicate : ListUtils.Predicate2<AdapterItem> {
        override fun test(t: AdapterItem): Boolean {
            return t.settingsInfo?.key == "do_not_disturb"
        }
    }

    private class DndOptionClickListener(private val adapter: NotificationsSettingsAdapter) : DialogInterface.OnClickListener {
        override fun onClick(di: DialogInterface, i: Int) {
            val durations = DndSettings.durationsMillis
            // Dialog positions 0 to 2 map to the first three entries of durationsMillis; any other
            // position stores nothing but still rebuilds the row.
            when (i) {
                0 -> setMuteUntil(adapter, durations[0])
                1 -> setMuteUntil(adapter, durations[1])
                2 -> setMuteUntil(adapter, durations[2])
                else -> {
                }
            }
            // Runs after setMuteUntil, so the row is rebuilt only after the new end time has been
            // stored.
            refreshDndItem(adapter)
        }
    }

    /**
     * A row with all three fields null is a spacer unless marked, in which case it becomes the
     * system-notifications row.
     */
    class AdapterItem(
            val category: NotificationSettingsCategory?,
            val title: String?,
            val settingsInfo: SettingsInfoView.InfoItem?) {
        private var marked = false

        fun setMarked(marked: Boolean) {
            this.marked = true
        }

        // View type is taken from the first field that is set
        val type: Int
            get() = when {
                category != null -> 1
                title != null -> 0
                settingsInfo != null -> 2
                marked -> 3
                else -> -1
            }

        /**
         * Equality and hashCode both use category, title and settingsInfo, which keeps them
         * consistent with each other.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as AdapterItem

            if (category != other.category) return false
            if (title != other.title) return false
            if (settingsInfo != other.settingsInfo) return false

            return true
        }

        override fun hashCode(): Int {
            var result = category?.hashCode() ?: 0
            result = 31 * result + (title?.hashCode() ?: 0)
            result = 31 * result + (settingsInfo?.hashCode() ?: 0)
            return result
        }
    }

    companion object {
        /**
         * A single instance is added at every separator position, so the list holds the same
         * object many times.
         */
        private val separatorItem = AdapterItem(null, null, null)

        /**
         * Rebuilds the DND row from the current DndSettings state and puts it in place of the row
         * matched by the do_not_disturb key.
         */
        fun refreshDndItem(adapter: NotificationsSettingsAdapter) {
            val item = adapter.buildDndItem()
            adapter.replaceItemWhere(DndPredicate, item)
        }

        fun showDndOptions(adapter: NotificationsSettingsAdapter) {
            AlertDialogs.AlertDialogBuilder(adapter.context)
                    .setItems(R.array.sett_dnd_options, DndOptionClickListener(adapter))
                    .setTitle(R.string.chat_dnd)
                    .show()
        }

        fun setMuteUntil(adapter: NotificationsSettingsAdapter, durationMillis: Long) {
            val context = adapter.context
            // The stored end is the current muteEndMillis plus the chosen duration, so adding
            // 3600000 gives one hour past it. Notifications already shown are then removed with
            // NotificationManager.cancelAll.
            AppPreferences.setDndEnd(DndSettings.muteEndMillis + durationMillis)
            NotificationUtils2.getNotificationManager(context).cancelAll()
        }
    }
}
