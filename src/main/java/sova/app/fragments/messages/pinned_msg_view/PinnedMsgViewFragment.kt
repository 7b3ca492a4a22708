/*
 * Shows a single pinned message. A header component and a content component are both built in
 * onCreate for the peer id passed in the arguments. Their views are attached to two containers in
 * onCreateView and torn down in onDestroyView, while the components themselves are destroyed in
 * onDestroy. Taps in the content are handled by PinnedMsgAttachHandler, and the header gets a
 * PinnedMsgCloseListener bound to this fragment. PinnedMsgViewFragmentBuilder packs the peer id
 * and theme into the launch arguments.
 */
package sova.app.fragments.messages.pinned_msg_view

import android.os.Bundle
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.analytics.eventtracking.VkTracker
import com.vk.common.fragment.BaseFragment
import com.vk.core.util.AppContextHolder
import com.vk.im.ui.bridge.ImBridgeHolder
import com.vk.im.ui.components.pinned_msg.content.PinnedMsgComponent
import com.vk.im.ui.components.pinned_msg.view.PinnedMsgComponent as PinnedMsgHeaderComponent
import com.vk.im.ui.media.audio.AudioPlayer
import com.vk.im.ui.media.audiomsg.AudioMsgPlayer
import com.vk.im.ui.views.span.DefaultSpanClickListener
import com.vk.im.ui.views.span.SpanClickHandler
import com.vk.navigation.FragmentLauncher
import com.vk.navigation.NavigationArgs
import com.vk.navigation.NavigationHandle
import com.vk.stickers.StickerCache
import sova.im.ImManager
import sova.x.R

@UiThread
class PinnedMsgViewFragment : BaseFragment(), NavigationHandle {
    /**
     * Held only while a view exists: set in onCreateView and cleared in onDestroyView.
     */
    private var headerContainer: ViewGroup? = null
    private var contentContainer: ViewGroup? = null
    private lateinit var contentComponent: PinnedMsgComponent
    private lateinit var headerComponent: PinnedMsgHeaderComponent
    private val audioPlayer: AudioPlayer
    private val audioMessagePlayer: AudioMsgPlayer
    private var peerId: Int = 0

    /**
     * Both players come from the shared IM bridge; the audio message player is attached to the
     * activity in onCreate.
     */
    init {
        audioPlayer = ImBridgeHolder.bridge.audioPlayer
        audioMessagePlayer = ImBridgeHolder.bridge.audioMsgPlayer
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val context = AppContextHolder.appContext
        val imEngine = ImManager.getEngine()

        val args = arguments
        // Falls back to 0 when the argument is missing, the same value the builder logs as
        // invalid.
        peerId = args.getInt(NavigationArgs.PEER_ID_KEY, 0)
        audioMessagePlayer.attach(activity)
        val headerComponent = PinnedMsgHeaderComponent(context, imEngine)
        headerComponent.setListener(PinnedMsgCloseListener(this))
        this.headerComponent = headerComponent
        val contentComponent = PinnedMsgComponent(context, imEngine, ImBridgeHolder.bridge,
                audioPlayer, audioMessagePlayer, DefaultSpanClickListener,
                SpanClickHandler, StickerCache.get().isEnabled())
        this.contentComponent = contentComponent
        headerComponent.setPinnedMsgId(peerId)
        contentComponent.updateMsgId(peerId)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.im_pinned_msg_view, container, false)
        headerContainer = root.findViewById(R.id.header_container)
        contentContainer = root.findViewById(R.id.content_container)
        // Set again because onDestroyView clears the header listener, so a recreated view would
        // otherwise have none.
        headerComponent.setListener(PinnedMsgCloseListener(this))
        val headerView = headerComponent.createView(headerContainer!!, savedInstanceState)
        headerContainer!!.addView(headerView)
        // The attach handler is created per view and cleared in onDestroyView, while the component
        // itself outlives the view.
        contentComponent.listener = PinnedMsgAttachHandler(this, contentComponent)
        val contentView = contentComponent.createView(contentContainer!!, savedInstanceState)
        contentContainer!!.addView(contentView)
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Listeners are dropped before each component's view is destroyed, and then the containers
        // are emptied. onCreateView must have run first, since the containers are dereferenced
        // with !!.
        headerComponent.setListener(null)
        headerComponent.destroyView()
        contentComponent.listener = null
        contentComponent.destroyView()
        headerContainer!!.removeAllViews()
        headerContainer = null
        contentContainer!!.removeAllViews()
        contentContainer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        headerComponent.destroy()
        contentComponent.destroy()
        audioMessagePlayer.play()
        audioPlayer.pause()
    }

    class PinnedMsgViewFragmentBuilder : FragmentLauncher(PinnedMsgViewFragment::class.java) {

        init {
            args.putInt("theme", R.style.VkIm_Theme)
        }

        /**
         * A zero peer id is only logged as an exception; it is still stored.
         */
        fun setPeerId(peerId: Int): PinnedMsgViewFragmentBuilder {
            if (peerId == 0) {
                VkTracker.logException(IllegalStateException("peerId is invalid = $peerId"))
            }
            args.putInt(NavigationArgs.PEER_ID_KEY, peerId)
            return this
        }

    }
}
