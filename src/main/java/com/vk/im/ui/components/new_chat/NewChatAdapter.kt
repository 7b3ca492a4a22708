/*
 * Shows the new-chat screen as a single list. Row 0 is an editable chat title bound to the model.
 * Each later row is a participant with a name, an online mark, an avatar and an "invited by" line
 * naming the admin. Rows map to model.users through userIndex, and taps on users go to the
 * optional listener.
 */
package com.vk.im.ui.components.new_chat

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.vk.core.util.TextWatcherAdapter
import com.vk.im.engine.models.users.User
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.engine.models.users.UserSex
import com.vk.im.ui.R
import com.vk.im.ui.views.avatars.AvatarView
import com.vk.im.ui.views.setOnlineOverlay

class NewChatAdapter(
        private val model: NewChatModel,
        private val listener: NewChatListener?,
        context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater = LayoutInflater.from(context)


    init {
        // Stable ids come from getItemId: -1 for the title row and the user id for each user row.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long {
        // With users [u10, u20], position 2 maps to index 1 and gives the id 20.
        return if (position == 0) -1L else model.users[userIndex(position)].id.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TITLE -> TitleViewHolder(inflater.inflate(R.layout.vkim_new_chat_title_vh, parent, false))
            USER -> UserViewHolder(inflater.inflate(R.layout.vkim_new_chat_user_vh, parent, false))
            else -> throw IllegalArgumentException("Unknown view type $viewType!")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            TITLE -> (holder as TitleViewHolder).bind(model)
            USER -> (holder as UserViewHolder).bind(position, model, listener)
        }
    }

    /**
     * One extra row holds the title, so two users give a count of 3.
     */
    override fun getItemCount(): Int = model.users.size + 1

    override fun getItemViewType(position: Int): Int = if (position == 0) TITLE else USER

    class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.vkim_title)
        private var watcher: TextWatcher? = null

        fun bind(model: NewChatModel) {
            title.text = model.title
            // The previous watcher is removed before a new one is added, so a recycled holder does
            // not keep writing into an earlier model.
            title.removeTextChangedListener(watcher)
            // Every edit is written back to model.title, which createChat and saveState read.
            watcher = object : TextWatcherAdapter() {
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    model.title = s
                }
            }
            title.addTextChangedListener(watcher)
        }
    }

    class UserViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val context = view.context
        private val avatar: AvatarView = view.findViewById(R.id.vkim_avatar)
        private val online: ImageView = view.findViewById(R.id.online)
        private val name: TextView = view.findViewById(R.id.vkim_username)
        private val subtitle: TextView = view.findViewById(R.id.vkim_subtitle)

        @SuppressLint("SetTextI18n")
        fun bind(position: Int,
                 model: NewChatModel,
                 listener: NewChatListener?) {
            val user = model.users[userIndex(position)]
            val admin = model.admin

            // Both names are taken in the nominative case and joined by a space.
            name.text = "${user.getFirstName(UserNameCase.NOM)} ${user.getLastName(UserNameCase.NOM)}"

            // Only a FEMALE admin gets the feminine string; any other sex value falls back to the
            // masculine one.
            val invitedBy = when (model.admin.sex) {
                UserSex.FEMALE -> R.string.invited_by_f
                else -> R.string.invited_by_m
            }

            subtitle.text = context.getString(
                    invitedBy,
                    "${admin.getFirstName(UserNameCase.NOM)} ${admin.getLastName(UserNameCase.NOM)}"
            )

            online.setOnlineOverlay(user)
            avatar.showUser(user)

            // With a null listener the click does nothing.
            itemView.setOnClickListener {
                listener?.onUserClick(user.id)
            }
        }
    }

    companion object {
        private const val TITLE = 0
        private const val USER = 1
    }
}
