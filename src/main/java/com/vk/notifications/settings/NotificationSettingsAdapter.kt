/*
 * Shows one notification category as a list of at most two rows: a group of radio options and a
 * push switch. setCategory supplies the category and onRetry clears it, and both redraw the whole
 * list. When the user acts, each holder changes the shared category object at once and then sends
 * a request. If the request fails, an error consumer puts the old values back and redraws. If it
 * succeeds, an event carrying the category is posted on the event bus. Choosing an option also
 * redraws the push row through refreshPushItem.
 */
package com.vk.notifications.settings

import android.support.v7.widget.AppCompatRadioButton
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import com.vk.api.account.SetPushSettingsRequest
import com.vk.api.notifications.EnableSettings
import com.vk.common.view.settings.SettingsSwitchView
import com.vk.core.util.AppContextHolder
import com.vk.core.util.ToastUtils
import com.vk.dto.notifications.settings.NotificationSettingsCategory
import com.vk.dto.notifications.settings.NotificationsSettingsConfig
import com.vk.extensions.findViewByIdWithClick
import com.vk.extensions.withProgressDefault
import com.vk.lists.RetryListener
import com.vk.rxbinding.EventBus
import io.reactivex.functions.Consumer
import sova.x.R
import sova.x.ui.recyclerview.ItemFlagsProvider
import sova.app.utils.DeviceIdProvider

class NotificationSettingsAdapter() : RecyclerView.Adapter<RecyclerView.ViewHolder>(), RetryListener, ItemFlagsProvider {

    private var category: NotificationSettingsCategory? = null
        private set

    fun setCategory(category: NotificationSettingsCategory) {
        this.category = category
        notifyDataSetChanged()
    }

    /**
     * Clearing the category makes getItemCount return 0, so the list stays empty until setCategory
     * is called again.
     */
    override fun onRetry() {
        category = null
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        val category = category ?: return 0
        // The row count comes from two flags. If hasNoPushKeys is false, there is one row. If
        // hasNoPushKeys is true and the category has settings, there are two rows: options, then
        // the push switch. If hasNoPushKeys is true and there are no settings, there is one row.
        return if (!category.hasNoPushKeys) {
            1
        } else if (category.hasSettings) {
            2
        } else {
            1

        }
    }

    override fun getItemViewType(position: Int): Int {
        // Row 0 is the options group only when the category has settings, and every other row is
        // the push switch. The category is non-null here because getItemCount returns 0 without
        // it.
        return if (position == 0 && category!!.hasSettings) {
            0
        } else {
            1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == 0) {
            GeneralSettingsHolder(this, parent)
        } else {
            PushSwitchHolder(parent)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is GeneralSettingsHolder -> holder.bind(category)
            is PushSwitchHolder -> holder.bind(category)
        }
    }

    fun refreshPushItem() {
        // Position 1 exists only in the two-row layout, so with a single row nothing is redrawn.
        if (itemCount > 1) notifyItemChanged(1)
    }

    override fun getItemFlags(position: Int): Int {
        return when (position) {
            0 -> 4
            1 -> 2
            else -> 1
        }
    }

    class PushSwitchHolder(parent: ViewGroup) : RecyclerView.ViewHolder(SettingsSwitchView(parent.context)) {
        private var category: NotificationSettingsCategory? = null

        init {
            (itemView as SettingsSwitchView).setOnCheckedChangesListener { buttonView, isChecked ->
                val category = category
                // The change is skipped when pushValue already holds the new state. For example,
                // if pushValue is "on" and the switch becomes checked, no request is sent.
                if (category?.pushKey != null && category.pushValue != (if (isChecked) "on" else "off")) {
                    // pushValue is updated before the request is answered, and
                    // PushSwitchErrorConsumer restores it if the request fails.
                    category.pushValue = if (isChecked) "on" else "off"
                    SetPushSettingsRequest(category.pushKey!!, if (isChecked) "on" else "off")
                        .toObservable()
                        .withProgressDefault(context = itemView.context)
                        .subscribe(
                            PushSwitchSuccessConsumer(category),
                            PushSwitchErrorConsumer(category, isChecked,buttonView)
                        )
                }
            }
            (itemView as SettingsSwitchView).setTitleResId(R.string.not_push_notifications)
        }

        fun bind(category: NotificationSettingsCategory?) {
            this.category = category
            // With a null category, the switch keeps whatever state it last showed.
            if (category != null) {
                val selected = category.selected
                val switchView = itemView as SettingsSwitchView
                // If the selected option has disabledPushes true, the switch is disabled and
                // unchecked. Otherwise it is enabled and checked unless category.isOff.
                if (selected != null && selected.disabledPushes == true) {
                    switchView.setEnabled(false)
                    switchView.setChecked(false)
                } else {
                    switchView.setEnabled(true)
                    if (category.isOff) {
                        switchView.setChecked(false)
                    } else {
                        switchView.setChecked(true)
                    }
                }
            }
        }

        class PushSwitchSuccessConsumer(private val category: NotificationSettingsCategory) : Consumer<Any> {
            override fun accept(t: Any) {
                EventBus.instance.post(NotificationsSettingsFragment.SettingInvalidateEvent(category))
            }
        }

        class PushSwitchErrorConsumer(private val category: NotificationSettingsCategory, private val isChecked: Boolean, private val button: CompoundButton) : Consumer<Throwable> {
            override fun accept(t: Throwable?) {
                // pushValue is restored before the button. If unchecking fires the holder's
                // listener again, its guard finds the values equal and sends nothing.
                category.pushValue = if (!isChecked) "on" else "off"
                button.isChecked = !isChecked
                ToastUtils.showToast(R.string.error)
            }
        }
    }

    class GeneralSettingsHolder(val adapter: NotificationSettingsAdapter, parent: ViewGroup) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.holder_category_settings_general, parent, false)) {
        private var category: NotificationSettingsCategory? = null

        private val optionViews = arrayListOf<FrameLayout>()
        private val radioButtons: Array<AppCompatRadioButton>
        private val description: TextView

        init {
            description = itemView.findViewByIdWithClick(R.id.tv_description)!!
            // Option frames and radio buttons share one index order, set by optionIds. The same
            // index is used into category.settings when an option is clicked.
            optionIds.forEach { optionViews.add(itemView.findViewById(it)) }
            radioButtons = Array(optionViews.size) { i ->
                optionViews[i].findViewByIdWithClick<AppCompatRadioButton>(R.id.rb_action)!!
            }


            val l = View.OnClickListener { v ->
                val id = v.id
                // The clicked frame's id is mapped back to its index, and ids not in optionIds are
                // ignored.
                val index = optionIds.indexOf(id)
                if (index >= 0) {
                    onOptionClicked(this, index)
                }
            }
            optionViews.forEach { optionView ->
                optionView.setOnClickListener(l)
            }
        }

        fun bind(category: NotificationSettingsCategory?) {
            this.category = category
            if (category == null) {
                // Only the radio buttons are hidden here, and the frames keep their last
                // visibility.
                radioButtons.forEach { it.visibility = View.GONE }
                description.text = ""
                return
            }

            radioButtons.indices.forEach { i ->
                val settings = category.settings
                // Frames past the end of the settings list are hidden. For example, three settings
                // show frames 0 to 2 and hide frames 3 to 6. Settings beyond the seventh have no
                // frame.
                if (settings != null && i < settings.size) {
                    optionViews[i].visibility = View.VISIBLE
                    radioButtons[i].text = settings[i].label
                    radioButtons[i].isChecked = settings[i].enabled
                } else {
                    optionViews[i].visibility = View.GONE
                }
            }

            if (category.selected != null) {
                description.text = category.selected?.description
            } else {
                description.text = ""
            }
        }

        companion object {
            private val optionIds = arrayOf(
                    R.id.fl_action_0,
                    R.id.fl_action_1,
                    R.id.fl_action_2,
                    R.id.fl_action_3,
                    R.id.fl_action_4,
                    R.id.fl_action_5,
                    R.id.fl_action_6
            )

            fun onOptionClicked(holder: GeneralSettingsHolder, i: Int) {
                val category = holder.category
                // The old selection is read before updateSelection so that the error consumer can
                // restore it.
                val selected = category?.selected
                val option = category?.settings?.get(i)
                // Nothing happens unless the category, its current selection and the clicked
                // option all exist.
                if (category != null && option != null && selected != null) {
                    holder.radioButtons.indices.forEach { j ->
                        holder.radioButtons[j].isChecked = (j == i)
                    }
                    holder.description.text = option.description
                    category.updateSelection(option)
                    // The push value follows the new option: disabledPushes true gives "off", and
                    // anything else gives "on". refreshPushItem then redraws the switch against
                    // the new selection.
                    category.pushValue = if (option.disabledPushes == true) "off" else "on"
                    holder.adapter.refreshPushItem()
                    // The request carries this device's id, the category id and the option id. By
                    // the time it is sent, the radio buttons and description have already changed.
                    EnableSettings(DeviceIdProvider.getDeviceId(AppContextHolder.appContext), category.id, option.id).toObservable()
                        .withProgressDefault(context = holder.itemView.context)
                        .subscribe(
                            OnOptionSuccessConsumer(category),
                            OnOptionErrorConsumer(holder, category, selected)
                        )
                }
            }
        }

        class OnOptionSuccessConsumer(private val category: NotificationSettingsCategory) : Consumer<Any> {
            override fun accept(t: Any) {
                EventBus.instance.post(NotificationsSettingsFragment.SettingInvalidateEvent(category.copy()))
            }
        }

        // Restores the previously selected option when the request fails
        class OnOptionErrorConsumer(private val holder: GeneralSettingsHolder, private val category: NotificationSettingsCategory, private val config: NotificationsSettingsConfig) : Consumer<Throwable> {
            override fun accept(t: Throwable?) {
                // The category goes back to the selection captured in onOptionClicked, and its
                // push value is derived from that selection in the same way as on a click.
                category.updateSelection(config)
                category.pushValue = if (config.disabledPushes == true) "off" else "on"
                // Rebinding redraws the radio buttons and description from the restored selection,
                // and then the push row is refreshed to match.
                holder.bind(holder.category)
                holder.adapter.refreshPushItem()
                ToastUtils.showToast(R.string.error)
            }
        }
    }
}
