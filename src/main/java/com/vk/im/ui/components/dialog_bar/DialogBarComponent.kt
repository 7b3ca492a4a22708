/*
 * Shows the conversation bar of one dialog. setDialogId resets the component and starts an initial
 * load, and engine events arriving through ImEventConsumer then trigger a reload, a cache refresh
 * or a merge of updated dialogs. All state lives in one DialogBarState that is replaced on reset.
 * Each result handler changes that state, calls render to push it into the DialogBarVc when a view
 * exists, and then notifies the DialogBarListener. Load subscriptions share disposables3, so a
 * reset cancels them together. The callback and hide requests keep their own disposables, which
 * block duplicate requests and can be cancelled separately.
 */
package com.vk.im.ui.components.dialog_bar

import android.content.Context
import android.support.annotation.UiThread
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.extensions.isNullOrDisposed
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.HideBarCmd
import com.vk.im.engine.commands.dialogs.InvokeCallbackCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.dialogs.ConversationBar
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.log.LogManager
import com.vk.im.ui.components.LifecycleComponent
import com.vk.im.ui.components.dialog_bar.commands.LoadAllByActualCmd
import com.vk.im.ui.components.dialog_bar.commands.LoadAllByCacheCmd
import com.vk.im.ui.components.dialog_bar.commands.LoadInitCmd
import com.vk.im.ui.components.viewcontrollers.dialog_bar.DialogBarVc
import com.vk.im.ui.views.span.SpanClickHandler
import com.vk.im.ui.views.span.DefaultSpanClickListener as SpanOpenListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

@UiThread
class DialogBarComponent(
        private val context: Context,
        private val imEngine: ImEngine
) : LifecycleComponent() {
    companion object {
        private val LOG = LogManager.getLogger(DialogBarComponent::class.java)!!
        private val TAG = DialogBarComponent::class.java.simpleName!!
    }

    var listener: DialogBarListener? = null

    /**
     * Holds the event subscription and the load requests; clearing it in resetState cancels them
     * all at once, but not loadDisposable or hideDisposable.
     */
    private val disposables3 = CompositeDisposable()
    private var viewController: DialogBarVc? = null
    /**
     * Replaced as a whole on reset, so flags and dialogs from the previous dialog do not carry
     * over.
     */
    private var state: DialogBarState = DialogBarState()

    /**
     * Non-null while an invokeCallback request runs; render uses it to show the spam confirmation
     * again after the view is recreated.
     */
    private var loadDisposable: Disposable? = null
    private var hideDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        viewController = DialogBarVc(inflater, parent).apply {
            setSpanClickListener(SpanOpenListener)
            setSpanLongPressListener(SpanClickHandler)
            callback = ViewCallbacks(this@DialogBarComponent)
        }

        // Renders the current state at once, so a view created mid-load or after results
        // immediately shows loading, the error or the bar.
        render()
        return viewController!!.rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewController?.apply {
            setSpanClickListener(null)
            setSpanLongPressListener(null)
            callback = null
            hidePopup()
        }
        viewController = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only a state set up by loadDialog has isReloadRequired, so only then are there
        // subscriptions to cancel.
        if (state.isReloadRequired) {
            resetState()
        }
    }

    /**
     * Null only clears the previous dialog; a non-null id starts a fresh load and a new event
     * subscription.
     */
    fun setDialogId(dialogId: Int?) {
        if (state.isReloadRequired) {
            resetState()
        }
        if (dialogId != null) {
            loadDialog(dialogId)
        }
    }

    val isLoading get() = state.isLoading

    val conversationBar get() = state.getConversationBar()

    private fun resetState() {
        disposables3.clear()
        state = DialogBarState()
        render()
    }

    private fun loadDialog(value: Int) {
        // isReloadRequired marks that a dialog is bound, which lets reloadDialog, onDestroy and
        // setDialogId know there is something to restart or cancel.
        state = DialogBarState().apply {
            isReloadRequired = true
            dialogId = value
        }

        // Events are delivered on the main thread because the consumer calls methods that change
        // state and touch the view.
        val d = imEngine.observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ImEventConsumer(this))
        disposables3.add(d)
        render()

        if (!state.isLoading) {
            state.isLoading = true
            state.dialogs = EntityIntMap()
            state.error = null
            render()

            // The listener is asked to hide before the new data arrives; onBarChanged follows from
            // the init handlers.
            listener?.onHideRequested()

            val cmd = LoadInitCmd(state.dialogId, TAG)
            val d2 = imEngine.submitRx(cmd)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(::onLoadInitSuccess, ::onLoadInitError)
            disposables3.add(d2)
        }
    }

    @UiThread
    fun reloadDialog() {
        // Restarts the bound dialog from scratch, as on EngineStartedEvent; with no dialog bound
        // it does nothing.
        if (state.isReloadRequired) {
            val dialogId = state.dialogId
            resetState()
            loadDialog(dialogId)
        }
    }

    @UiThread
    fun loadFromCache() {
        // Skipped during the initial load, whose result replaces dialogs anyway.
        if (state.isLoading) {
            return
        }

        val cmd = LoadAllByCacheCmd(state.dialogId, TAG)
        val d = imEngine.submitRx(cmd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onUpdateAllByCacheSuccess, ::onUpdateAllByCacheError)
        disposables3.add(d)
    }

    @UiThread
    fun applyDialogs(dialogs: EntityIntMap<Dialog>) {
        val dialogId = state.dialogId
        // Updates that do not contain the bound dialog are ignored.
        if (state.isLoading || dialogs.isAbsent(dialogId)) {
            return
        }

        val prevBar = state.dialogs.getValue(dialogId)?.banner
        val currBar = dialogs.getValue(dialogId)?.banner
        // Only a changed banner is applied: that one entry is copied into the held map, then an
        // actual load is tried, which runs only if the map has marks.
        if (prevBar != currBar) {
            state.dialogs.copyEntry(dialogs, state.dialogId)
            loadActualDialogs()
            render()
            dispatchBarUpdated(state.getConversationBar())
        }
    }

    fun dispatchText(text: String) {
        listener?.onTitleChanged(text)
    }

    fun invokeCallback(callback: String) {
        // A running request blocks a second one until doFinally clears the field or
        // cancelInvokeCallback disposes it.
        if (!isNullOrDisposed(loadDisposable)) {
            return
        }
        viewController?.showSpamConfirm()

        val cmd = InvokeCallbackCmd(state.dialogId, callback, false, TAG)
        this.loadDisposable = imEngine.submitRx(cmd)
                .observeOn(AndroidSchedulers.mainThread())
                // Clear the reference once the request is over
                .doFinally { loadDisposable = null }
                .subscribe(::onInvokeCallbackSuccess, ::onInvokeCallbackError)
    }

    fun cancelInvokeCallback() {
        loadDisposable?.dispose()
    }

    fun hideBar() {
        // Same guard as invokeCallback, using hideDisposable.
        if (!isNullOrDisposed(hideDisposable)) {
            return
        }
        viewController?.showClearConfirm()

        val cmd = HideBarCmd(state.dialogId, false, TAG)
        this.hideDisposable = imEngine.submitRx(cmd)
                .observeOn(AndroidSchedulers.mainThread())
                // Clear the reference once the request is over
                .doFinally { hideDisposable = null }
                .subscribe(::onHideBarSuccess, ::onHideBarError)
    }

    fun cancelHideBar() {
        hideDisposable?.dispose()
    }

    private fun loadActualDialogs() {
        // Runs only when the map carries marks, and never during the initial load or another
        // actual load; the success handler calls it again, so it repeats while the new map still
        // has marks.
        if (!state.dialogs.hasMarks()) {
            return
        }
        if (state.isLoading || state.isUpdating) {
            return
        }
        // Stays true until one of the two actual-load handlers clears it.
        state.isUpdating = true

        val cmd = LoadAllByActualCmd(state.dialogId, TAG)
        val d = imEngine.submitRx(cmd)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onUpdateAllByActualSuccess, ::onUpdateAllByActualError)
        disposables3.add(d)
    }

    private fun dispatchBarChanged(bar: ConversationBar?) {
        listener?.onBarChanged(bar)
    }

    private fun dispatchBarUpdated(bar: ConversationBar?) {
        listener?.onBarUpdated(bar)
    }

    @UiThread
    private fun render() {
        // Loading wins over error, and error wins over the bar; with no bar, the view keeps what
        // it last showed.
        when {
            state.isLoading -> viewController?.showLoading()
            state.error != null -> viewController?.showError(state.error!!)
            else -> state.getConversationBar()?.let {
                viewController?.showBar(it)
            }
        }
        // Shows the confirmations again for requests that outlive a recreated view.
        if (!isNullOrDisposed(loadDisposable)) {
            viewController?.showSpamConfirm()
        }
        if (!isNullOrDisposed(hideDisposable)) {
            viewController?.showClearConfirm()
        }
    }

    @UiThread
    private fun onLoadInitSuccess(dialogs: EntityIntMap<Dialog>) {
        state.isLoading = false
        state.dialogs = dialogs
        loadActualDialogs()
        render()
        dispatchBarChanged(state.getConversationBar())
    }

    @UiThread
    private fun onLoadInitError(e: Throwable) {
        LOG.error(e)
        state.isLoading = false
        state.error = e
        render()
        // Null tells the listener there is no bar after a failed initial load.
        dispatchBarChanged(null)
    }

    @UiThread
    private fun onUpdateAllByCacheSuccess(dialogs: EntityIntMap<Dialog>) {
        state.dialogs = dialogs
        state.error = null
        loadActualDialogs()
        render()
        dispatchBarUpdated(state.getConversationBar())
    }

    @UiThread
    private fun onUpdateAllByCacheError(e: Throwable) {
        LOG.error(e)
        // Unlike an actual-load failure, a cache failure keeps the dialogs already held; render
        // still shows the error because error wins over the bar.
        state.error = e
        render()
    }

    @UiThread
    private fun onUpdateAllByActualSuccess(dialogs: EntityIntMap<Dialog>) {
        state.isUpdating = false
        state.dialogs = dialogs
        state.error = null
        loadActualDialogs()
        render()
        dispatchBarUpdated(state.getConversationBar())
    }

    @UiThread
    private fun onUpdateAllByActualError(e: Throwable) {
        LOG.error(e)
        state.isUpdating = false
        // Drops the dialogs, so getConversationBar returns null until a later load succeeds.
        state.dialogs = EntityIntMap()
        state.error = e
        render()
    }

    @UiThread
    private fun onInvokeCallbackSuccess(unit: Boolean) {
        viewController?.hideSpamConfirm()
    }

    @UiThread
    private fun onInvokeCallbackError(e: Throwable) {
        LOG.error(e)
        viewController?.hideSpamConfirm()
        viewController?.let { DialogBarVc.logError(e) }
    }

    @UiThread
    private fun onHideBarSuccess(unit: Boolean) {
        viewController?.hideClearConfirm()
    }

    @UiThread
    private fun onHideBarError(e: Throwable) {
        LOG.error(e)
        viewController?.hideClearConfirm()
        viewController?.let { DialogBarVc.logError(e) }
    }
}
