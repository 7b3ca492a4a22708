/*
 * Builds the chat settings RecyclerView from a dialog, its members and their profiles. setData
 * turns the dialog's chat settings into an ordered list of marker rows and member rows.
 * getItemViewType maps each row to a view type, onCreateViewHolder inflates it and
 * onBindViewHolder binds it. Rows are grouped by the value from getSpanSize, and each row's place
 * in its group sets its card margins through VhBase.applyPosition. Every setter ends in
 * notifyDataSetChanged.
 */
package com.vk.im.ui.components.chat_settings.view_controllers

import android.content.Context
import android.support.annotation.UiThread
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import com.vk.core.extensions.addAllIf
import com.vk.core.extensions.addIf
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.engine.models.dialogs.DialogMembersList
import com.vk.im.ui.R
import com.vk.im.ui.utils.KeyboardUtils

@UiThread
class ChatSettingsAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_INFO = 1
        private const val TYPE_SWITCH = 2
        private const val TYPE_MEMBERS_HEADER = 3
        private const val TYPE_MEMBERS_COUNT = 4
        private const val TYPE_INVITE = 5
        private const val TYPE_MEMBERS = 6
        private const val TYPE_PLACEHOLDER = 7
        private const val TYPE_PLACEHOLDER_LEAVE = 8
        private const val TYPE_ADD_MEMBERS_LINK = 9

        /**
         * Shared marker objects stand for the fixed rows. getItemViewType tells them apart by Any
         * equality, which is identity, so each marker maps to exactly one view type.
         */
        private val titleItem = Any()
        private val notificationsItem = Any()
        private val attachesItem = Any()
        private val addMembersItem = Any()
        private val membersCountItem = Any()
        private val inviteItem = Any()
        private val returnItem = Any()
        private val leaveItem = Any()

        /**
         * onBindViewHolder passes getSpanSize results, which are only 1, 2 or 3 and never equal
         * the TYPE values 4 to 6, so for those calls this returns span1 == span2.
         */
        private fun isSameGroup(span1: Int, span2: Int): Boolean = when (span1) {
            TYPE_MEMBERS_COUNT,
            TYPE_INVITE,
            TYPE_MEMBERS -> {
                when (span1) {
                    TYPE_MEMBERS_COUNT,
                    TYPE_INVITE,
                    TYPE_MEMBERS -> true
                    else -> span1 == span2
                }
            }
            else -> span1 == span2
        }
    }

    private val inflater = LayoutInflater.from(context)

    /**
     * Each of these three setters rebinds every row; isLoading also changes the card radius and
     * margins in applyPosition.
     */
    var clickListener: ChatSettingsCallbacks? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var isLoading: Boolean = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    var title: String? = null
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private var dialog = Dialog()
    private var membersList = DialogMembersList()
    private var membersInfo = ProfilesInfo()

    private var items: List<Any> = emptyList()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        holder as VhBase

        // Example: an active chat without invite rights and with two members gives the rows title,
        // notifications, attaches, members count, member, member, leave. Their spans are
        // 1,1,1,2,2,2,3, so they bind as TOP, MIDDLE, BOTTOM, TOP, MIDDLE, BOTTOM, SINGLE.
        val span = getSpanSize(position)

        // The first row is TOP when the next row shares its group and SINGLE otherwise. The last
        // row is BOTTOM when the previous row shares its group and SINGLE otherwise.
        val pos = if (position == 0) {
            // When chat settings exist, setData always adds the title and attaches rows, so a
            // non-empty list has at least two rows and position + 1 exists here.
            val nextSpan = getSpanSize(position + 1)

            getItemPosition(nextSpan, span)
        } else if (itemCount == position + 1) {
            if (isSameGroup(getSpanSize(position - 1), span)) {
                VhBase.Position.BOTTOM
            } else {
                VhBase.Position.SINGLE
            }
        } else {
            val previousSpan = getSpanSize(position - 1)
            val nextSpan = getSpanSize(position + 1)

            // An inner row continues a group when the row before it shares the span. Otherwise it
            // opens a group, as TOP or SINGLE depending on the row after it.
            if (isSameGroup(previousSpan, span)) {
                if (isSameGroup(nextSpan, span)) {
                    VhBase.Position.MIDDLE
                } else {
                    VhBase.Position.BOTTOM
                }
            } else {
                getItemPosition(nextSpan, span)
            }
        }

        holder.applyPosition(pos, isLoading)

        // TitleViewHolder, SwitchViewHolder and MemberViewHolder need clickListener set before
        // binding, or !! throws; the other holders receive it as nullable.
        when (holder) {
            is TitleViewHolder -> holder.bind(dialog, title, membersInfo, clickListener!!)
            is SwitchViewHolder -> holder.bind(dialog, clickListener!!)
            is MembersHeaderVh -> holder.itemView.setOnClickListener(MembersHeaderVh.HeaderClickListener(clickListener))
            is AddMembersVh -> holder.itemView.setOnClickListener(AddMembersVh.AddMembersClickListener(clickListener))
            is MembersCountVh -> holder.bind(dialog)
            is InviteVh -> holder.setCallbacks(clickListener)
            is MemberViewHolder -> holder.bind(dialog, items[position] as DialogMember, membersInfo, clickListener!!)
            is PlaceholderViewHolder -> holder.itemView.setOnClickListener(PlaceholderViewHolder.ActionClickListener(clickListener))
            is LeaveChatVh -> holder.itemView.setOnClickListener(LeaveChatVh.LeaveChatClickListener(clickListener))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each view type inflates its own layout without attaching it to parent, and RecyclerView
        // attaches it later. A type with no branch throws UnsupportedOperationException.
        val holder = when (viewType) {
            TYPE_INFO -> TitleViewHolder(inflater.inflate(R.layout.vkim_chat_settings_title_avatar, parent, false))
            TYPE_SWITCH -> SwitchViewHolder(inflater.inflate(R.layout.vkim_chat_settings_notifications, parent, false))
            TYPE_MEMBERS_HEADER -> MembersHeaderVh(inflater.inflate(R.layout.vkim_chat_settings_attaches, parent, false))
            TYPE_MEMBERS -> MemberViewHolder(inflater.inflate(R.layout.vkim_chat_settings_members_item, parent, false))
            TYPE_ADD_MEMBERS_LINK -> AddMembersVh(inflater.inflate(R.layout.vkim_chat_settings_link, parent, false))
            TYPE_MEMBERS_COUNT -> MembersCountVh(inflater.inflate(R.layout.vkim_chat_settings_members_count, parent, false))
            TYPE_PLACEHOLDER -> PlaceholderViewHolder(inflater.inflate(R.layout.vkim_chat_settings_return, parent, false))
            TYPE_PLACEHOLDER_LEAVE -> LeaveChatVh(inflater.inflate(R.layout.vkim_chat_settings_leave, parent, false))
            TYPE_INVITE -> InviteVh(inflater.inflate(R.layout.vkim_chat_settings_members_invite, parent, false))
            else -> throw UnsupportedOperationException("Unknown viewType = $viewType")
        }

        return holder
    }

    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        holder as VhBase

        // When the title row leaves the window, the keyboard is hidden through the view focused
        // inside it. findFocus returns null when nothing in the row has focus.
        if (holder.itemViewType == TYPE_INFO) {
            val itemView = holder.itemView

            val currentFocus = itemView.findFocus()

            KeyboardUtils.hideKeyboard(currentFocus)
        }
    }

    /**
     * Stores the three models and rebuilds items. With null chatSettings the list is empty and no
     * rows are shown.
     */
    fun setData(dialog: Dialog, membersList: DialogMembersList, membersInfo: ProfilesInfo) {
        this.dialog = dialog
        this.membersList = membersList
        this.membersInfo = membersInfo

        val userInfo = dialog.chatSettings

        this.items = if (userInfo == null) {
            emptyList()
        } else {
            val items: MutableList<Any> = ArrayList(membersList.size + 20)

            // Row order is fixed: title, notifications, attaches, add-members link, members count,
            // invite, members, leave, return. The flags active, canInvite and leftNotKicked decide
            // which rows are included, and this order drives the grouping in onBindViewHolder.
            items.add(titleItem)
            items.addIf(notificationsItem, userInfo.active)
            items.add(attachesItem)
            items.addIf(addMembersItem, userInfo.canInvite)
            items.addIf(membersCountItem, userInfo.active)
            items.addIf(inviteItem, userInfo.canInvite)
            items.addAllIf(membersList.members, userInfo.active)
            items.addIf(leaveItem, userInfo.active)
            items.addIf(returnItem, userInfo.leftNotKicked)

            items
        }

        notifyDataSetChanged()
    }

    /**
     * Writes straight into the Dialog stored by setData. Enabling sets notificationsDisabledUntil
     * to 0 with sound on, and disabling sets it to -1 with sound off.
     */
    fun setNotifications(isEnabled: Boolean, disabledTo: Long) {
        if (isEnabled) {
            dialog.notificationsDisabledUntil = 0L
            dialog.notificationsIsUseSound = true
        } else {
            dialog.notificationsDisabledUntil = -1L
            dialog.notificationsIsUseSound = false
        }

        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]

        return when {
            // DialogMember is tested first, so member rows never reach the marker comparisons; any
            // other object throws.
            item is DialogMember -> TYPE_MEMBERS
            item == titleItem -> TYPE_INFO
            item == notificationsItem -> TYPE_SWITCH
            item == attachesItem -> TYPE_MEMBERS_HEADER
            item == addMembersItem -> TYPE_ADD_MEMBERS_LINK
            item == membersCountItem -> TYPE_MEMBERS_COUNT
            item == inviteItem -> TYPE_INVITE
            item == returnItem -> TYPE_PLACEHOLDER
            item == leaveItem -> TYPE_PLACEHOLDER_LEAVE
            else -> throw UnsupportedOperationException("Unknown item: $item")
        }
    }

    /**
     * This span is a private grouping key and not a layout span: 1 for the header rows, 2 for the
     * member section, and 3 for the return and leave rows.
     */
    private fun getSpanSize(position: Int): Int = when (getItemViewType(position)) {
        TYPE_INFO,
        TYPE_SWITCH,
        TYPE_MEMBERS_HEADER,
        TYPE_ADD_MEMBERS_LINK -> 1

        TYPE_MEMBERS_COUNT,
        TYPE_INVITE,
        TYPE_MEMBERS -> 2

        TYPE_PLACEHOLDER,
        TYPE_PLACEHOLDER_LEAVE -> 3

        else -> throw UnsupportedOperationException("Unknown viewType: ${getItemViewType(position)}")
    }

    /**
     * For a row that opens a group, chooses TOP when the next row shares the group and SINGLE
     * otherwise.
     */
    private fun getItemPosition(nextSpan: Int, span: Int): VhBase.Position = if (isSameGroup(nextSpan, span)) {
        VhBase.Position.TOP
    } else {
        VhBase.Position.SINGLE
    }
}
