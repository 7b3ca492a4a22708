/*
 * Fragment base that ties Rx subscriptions to its lifecycle, reports when it is shown or hidden to
 * PinnedMessageMigration.getAnchorMsgVkId, and posts blocks to the main thread. Disposables added
 * with disposeOnPause are cleared on every pause, and those added with disposeOnDestroy are
 * cleared on destroy. Because clear() keeps each container usable, new subscriptions can be added
 * again after a resume. A back press reaches onBackPressed through isChecked.
 */
package com.vk.common.fragment

import android.app.Fragment
import android.os.Handler
import android.os.Looper
import com.vk.analytics.timing.PinnedMessageMigration
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import sova.x.fragments.Checkable2

open class BaseFragment: Fragment(), Checkable2 {

    /**
     * Bound to the main looper, so posted blocks run on the main thread no matter which thread
     * posts them.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private val destroyDisposables = CompositeDisposable()
    private val pauseDisposables   = CompositeDisposable()

    override fun onResume() {
        super.onResume()
        PinnedMessageMigration.getAnchorMsgVkId.onFragmentShown(this)
    }

    override fun onPause() {
        // Clears the pause subscriptions before the superclass pause runs.
        pauseDisposables.clear()
        super.onPause()
        PinnedMessageMigration.getAnchorMsgVkId.onFragmentHidden(this)
    }

    /**
     * Hide and show also count as hidden and shown, not only pause and resume.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (hidden) {
            PinnedMessageMigration.getAnchorMsgVkId.onFragmentHidden(this)
        } else {
            PinnedMessageMigration.getAnchorMsgVkId.onFragmentShown(this)
        }
    }

    override fun onDestroy() {
        destroyDisposables.clear()
        super.onDestroy()
    }

    /**
     * The activity asks Checkable2.isChecked whether the fragment took the back press.
     */
    override fun isChecked(): Boolean {
        return onBackPressed()
    }

    /**
     * Subclasses return true when they consumed the back press; the default does not consume it.
     */
    open fun onBackPressed(): Boolean {
        return false
    }

    /**
     * Returns the same disposable so the call can sit at the end of a chain.
     */
    fun Disposable.disposeOnDestroy(): Disposable {
        destroyDisposables.add(this)
        return this
    }

    // Same JVM signature as the extension above: Java callers reach that one.
    @JvmName("disposeOnDestroyOf")
    fun disposeOnDestroy(disposable: Disposable): Disposable = disposable.disposeOnDestroy()

    fun Disposable.disposeOnPause(): Disposable {
        pauseDisposables.add(this)
        return this
    }

    fun postToMain(block: ()-> Unit) {
        mainHandler.post(InvokeRunnable(block))
    }

    fun postToMainDelayed(block: ()-> Unit, delay: Long) {
        mainHandler.postDelayed(InvokeRunnable(block), delay)
    }

}
