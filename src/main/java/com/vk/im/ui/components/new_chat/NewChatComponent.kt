/*
 * Drives the new-chat screen by holding one NewChatModel for the given participant ids. It loads
 * user details into that model and creates the chat from the model's title and ids. The view
 * controller is rebuilt on each onCreateView and is told when the model changes. Engine results
 * come back as Rx streams, and their disposables are passed to addDisposable.
 */
package com.vk.im.ui.components.new_chat

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.util.DestroyableProviders
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.chats.NewChatCreateCmd
import com.vk.im.ui.R
import com.vk.im.ui.components.LifecycleComponent
import com.vk.im.ui.components.common.ErrorReporter

class NewChatComponent(
        val context: Context,
        private val engine: ImEngine,
        ids: IntArray
) : LifecycleComponent() {

    private val model = NewChatModel(ArrayList(ids.toList()))

    var listener: Listener? = null

    private val vcProvider = DestroyableProviders.create { NewChatVC(context, model) }
    private val vc get() = vcProvider.get()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        vcProvider.reset()
        // The listener must be set before createView, because NewChatVC passes it to the adapter
        // when the view is built.
        vc.setListener(UserListener())
        return vc.createView(inflater, container)
    }

    override fun onStart() {
        // The view controller is only read here
        vc
    }

    override fun onStop() {
        // The view controller is only read here
        vc
    }

    override fun onDestroyView() {
        vc
        // The listener is cleared before the provider is destroyed.
        vc.setListener(null)
        vcProvider.destroy()
    }

    fun loadModel(onLoaded: () -> Unit) {
        // onLoaded runs through doFinally, so it fires after success, error or disposal alike.
        addDisposable(
                engine.executeRx(this, LoadNewChatModelCmd(model.userIds))
                        .doFinally(onLoaded)
                        .subscribe({ model ->
                            this.model.mergeFrom(model)
                            // The loaded users are appended to the model, and then the whole list
                            // is rebound.
                            vc.notifyChanged()
                        }, {
                            vc
                            ErrorReporter.report(it)
                        })
        )
    }

    fun createChat() {
        addDisposable(
                engine.submitRx(NewChatCreateCmd(model.title, model.userIds))
                        .doOnSubscribe({ disposable ->
                            vc.showProgress(R.string.vkim_loading) {
                                // Cancelling the progress dialog disposes this request.
                                disposable.dispose()
                            }
                        })
                        .doFinally({
                            vc.hideProgress()
                        })
                        .subscribe({ dialogId ->
                            listener?.onChatCreated(dialogId)
                            // After the chat is created, the listener is also given -1 as the
                            // selected dialog.
                            listener?.onSelectedDialogChanged(-1)
                        }, {
                            vc
                            ErrorReporter.report(it)
                        })
        )
    }

    fun saveState(bundle: Bundle) {
        bundle.putString(KEY_CHAT_NAME, model.title.toString())
    }

    fun restoreState(bundle: Bundle?) {
        // A null bundle or a missing key leaves an empty title.
        model.title = bundle?.getString(KEY_CHAT_NAME, "") ?: ""
    }

    interface Listener {
        fun onUserClick(userId: Int)
        fun onChatCreated(dialogId: Int)
        fun onSelectedDialogChanged(dialogId: Int)
    }

    inner class UserListener : NewChatListener {
        override fun onUserClick(userId: Int) {
            listener?.onUserClick(userId)
        }
    }

    companion object {
        private const val KEY_CHAT_NAME = "chat_name"
    }
}
