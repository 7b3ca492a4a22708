/*
 * Loads shortcut arguments for a dialog on the IM executor, then pins the shortcut and calls
 * success on the main thread. Loads are tracked per dialog id in pendingLoads, so a repeat request
 * for one dialog replaces the earlier load, and cancelAll can dispose all of them.
 */
package sova.app.fragments.messages.dialogs

import android.content.Context
import android.support.annotation.UiThread
import android.util.SparseArray
import com.vk.core.util.RxUtils
import com.vk.im.engine.ImEngine
import com.vk.im.engine.concurrent.ImExecutors
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import sova.shortcuts.ImDialogShortcutArgs
import sova.shortcuts.DialogShortcuts

class DialogShortcutLoader(private val context: Context, private val imEngine: ImEngine) {

    /**
     * Keyed by dialog id. An entry lives from subscription until doFinally removes it on success,
     * error or disposal.
     */
    private val pendingLoads = SparseArray<Disposable>()

    @UiThread
    fun loadDialog(dialogId: Int, success: () -> Unit, error: (Throwable) -> Unit) {
        // Disposing the earlier load for this dialog also runs its doFinally, which removes the
        // old entry before the new one is put.
        pendingLoads[dialogId]?.dispose()

        val disposable = RxUtils.toSingle { loadShortcut(dialogId) }
                .subscribeOn(ImExecutors.scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally { pendingLoads.remove(dialogId) }
                .subscribe({
                    publishShortcut(it)
                    success()
                }, FunctionConsumer(error))

        pendingLoads.put(dialogId, disposable)
    }

    @UiThread
    fun cancelAll() {
        val size = pendingLoads.size()
        // Values are copied out first because disposing runs doFinally. That removes entries from
        // pendingLoads and would shift the indices during an index-based loop.
        val loads = (0 until size).map { pendingLoads.valueAt(it) }
        for (load in loads) {
            load.dispose()
        }
    }

    private fun loadShortcut(dialogId: Int): ImDialogShortcutArgs {
        return DialogShortcuts.loadShortcutArgs(imEngine, dialogId)
    }

    private fun publishShortcut(args: ImDialogShortcutArgs) {
        DialogShortcuts.pinShortcut(context, args)
    }
}
