/*
 * Screen for creating a group conversation. A NewChatComponent is built in onAttach from the user
 * ids in the arguments and supplies the content view. It follows the fragment lifecycle: start and
 * stop on resume and pause, state save and restore, then view teardown and full teardown. The
 * create menu item asks the component to create the chat, and component events reach the activity
 * through ActivityCallbacks.
 */
package sova.x.fragments.messages.new_chat

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.vk.im.ui.bridge.ImBridgeHolder
import com.vk.im.ui.components.new_chat.NewChatComponent
import com.vk.navigation.FragmentLauncher
import me.brasavel.appkit.fragments.LoaderFragment
import java.lang.ref.WeakReference
import sova.im.ImManager
import sova.x.R

class NewChatFragment : LoaderFragment() {
    private lateinit var component: NewChatComponent

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        setHasOptionsMenu(true)
        val imEngine = ImManager.getEngine()
        // The ids are read under "user_ids", the key NewChatFragmentBuilder.setUserIds writes.
        val userIds = arguments.getIntArray("user_ids")
        component = NewChatComponent(activity, imEngine, userIds)
    }

    override fun onCreateContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The listener holds the activity weakly and is cleared in onDestroy before the component
        // is destroyed.
        component.listener = ActivityCallbacks(activity)
        return component.createView(container!!, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setTitle(R.string.create_conversation)
        // Progress stays up until the load (doLoadData()) calls back and dataLoaded() swaps in the content.
        showProgress()
        doLoadData()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.create_new_chat, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the create item is consumed; every other item returns false.
        if (item.itemId == R.id.create_new_chat) {
            component.createChat()
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        component.start()
    }

    override fun onPause() {
        super.onPause()
        component.stop()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        component.saveState(outState)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        component.restoreState(savedInstanceState)
    }

    override fun doLoadData() {
        // dataLoaded() runs only when the component invokes this callback.
        component.loadModel { dataLoaded() }
    }

    fun onToolbarNavigationClick() {
        activity?.finish()
    }

    fun canGoBack(): Boolean {
        return true
    }

    override fun onDestroyView() {
        super.onDestroyView()
        component.destroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        component.listener = null
        component.destroy()
    }

    override fun onRefresh() = Unit

    class ActivityCallbacks(activity: Activity) : NewChatComponent.Listener {

        /**
         * A weak reference keeps the component's listener from holding the activity alive. Each
         * callback does nothing once the activity is gone.
         */
        private val activityRef = WeakReference(activity)

        override fun onUserClick(profileId: Int) {
            val activity = activityRef.get()
            if (activity != null) {
                ImBridgeHolder.bridge.memberActions.openUser(activity, profileId)
            }
        }

        override fun onChatCreated(chatId: Int) {
            val activity = activityRef.get()
            // A chat with id 5, for example, is opened as peer 2000000005, with
            // "create_conversation" passed along.
            if (activity != null) {
                // chat peer ids are chat ids offset by 2000000000
                ImBridgeHolder.bridge.dialogActions.openChatWith(activity, 2000000000 + chatId, "create_conversation")
            }
        }

        /**
         * The peerId is not used: picking a dialog just sets RESULT_OK and closes the activity.
         */
        override fun onSelectedDialogChanged(peerId: Int) {
            val activity = activityRef.get()
            if (activity != null) {
                activity.setResult(Activity.RESULT_OK)
                activity.finish()
            }
        }
    }

    class NewChatFragmentBuilder : FragmentLauncher(NewChatFragment::class.java) {

        fun setUserIds(userIds: Collection<Int>): NewChatFragmentBuilder {
            // Stores the collection as an int array under the key onAttach reads.
            args.putIntArray("user_ids", userIds.toIntArray())
            return this
        }
    }

}
