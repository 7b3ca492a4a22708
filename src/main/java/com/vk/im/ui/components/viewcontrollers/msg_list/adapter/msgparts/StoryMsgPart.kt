/*
 * Shows a story attachment of a message as a large link snippet with image, title, button and
 * caption. createView keeps the context and sets the click handlers, and bind fills the fields and
 * the view from the bind arguments. bind uses that context, so createView must run before it. The
 * click handlers read msg, fwdMsg and itemAttach when the click happens, so they act on the most
 * recent bind.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.extensions.setClickListener
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.messages.FwdMsg
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.AdapterListener
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.EntryRenderer
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartBindArgs
import com.vk.im.ui.drawables.RoundedCornerDrawable
import com.vk.im.ui.formatters.PeerNameFormatter
import com.vk.im.ui.views.msg.MsgPartSnippetView

class StoryMsgPart : EntryRenderer() {
    lateinit var itemAttach: AttachStory
    private lateinit var view: MsgPartSnippetView
    private lateinit var context: Context

    /**
     * These stay null until the first bind, and a bind can set them again later.
     */
    private var listener: AdapterListener? = null
    private var msg: Msg? = null
    private var fwdMsg: FwdMsg? = null
    private val formatter = PeerNameFormatter()

    override fun createView(inflater: LayoutInflater, group: ViewGroup): View {
        context = group.context
        val resources = context.resources

        view = inflater.inflate(R.layout.vkim_msg_part_link_large, group, false) as MsgPartSnippetView
        view.setImagePlaceholder(RoundedCornerDrawable(resources.getColor(R.color.vkim_msg_part_placeholder), resources.getDimensionPixelSize(R.dimen.vkim_msg_part_corner_radius_small)))

        // If the view is clicked before bind, msg!! throws, and so does the uninitialised
        // itemAttach.
        view.setClickListener { listener?.onAttachClick(msg!!, fwdMsg, itemAttach) }
        // Returning true marks the long press as handled.
        view.setOnLongClickListener { listener?.onAttachLongClick(msg!!, fwdMsg, itemAttach); true }

        return view
    }

    override fun bind(args: MsgPartBindArgs) {
        listener = args.listener
        msg = args.msg
        fwdMsg = args.fwdMsg
        // The cast throws if the part is bound to an attachment that is not a story.
        itemAttach = args.attach as AttachStory

        val user = args.profiles.users[args.attach.ownerId]
        val userName = formatter.formatUser(user, UserNameCase.NOM)

        // Own story title first, then the author's name, then a generic title
        val title = when {
            itemAttach.titleText.isNotEmpty() -> itemAttach.titleText
            // For example, with an empty titleText and a user name of Ann, the title comes from
            // the resource string that takes Ann as its argument.
            userName.isNotEmpty() -> context.getString(R.string.vkim_attach_story_title, userName)
            else -> context.getString(R.string.vkim_msg_story_single)
        }

        // An empty buttonText falls back to the default button string.
        val button = if (itemAttach.buttonText.isNotEmpty()) {
            itemAttach.buttonText
        } else {
            context.getString(R.string.vkim_attach_story_button)
        }

        view.setImages(itemAttach.localImages.list, itemAttach.remoteImages.list)
        view.setImageOverlay(null)
        view.setTitleText(title, 1)
        view.setButtonText(button)
        view.setCaptionText("vk.com")

        bindTimeText(args, view)
    }
}
