/*
 * Extends the dialog fragment with its own resume and pause sequences, and sends view creation,
 * resume and pause through overridable hooks (createView, resume, pause). A subclass can change
 * how those callbacks are invoked while the child-manager dispatch, the lifecycle events and the
 * super-call check still run. Resume flushes child actions, then sets the state, runs the hook,
 * checks mCalled, resumes the children and finally emits ON_RESUME. Pause runs the other way:
 * ON_PAUSE first, then the children, then the hook. Every show variant commits with state loss
 * allowed, so showing after the host saved its state does not throw.
 */
package android.support.v4.app

import android.arch.lifecycle.Lifecycle
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

open class HackSupportFragment : DialogFragment() {

    /**
     * Delegates to createView, whose default just runs the inherited step, so behaviour changes
     * only when a subclass overrides the hook.
     */
    override fun performCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        createView(inflater, container, savedInstanceState)
    }

    internal open fun createView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) {
        super.performCreateView(inflater, container, savedInstanceState)
    }

    override fun performResume() {
        // Pending child transactions are flushed before the state changes, so they run against the
        // previous state.
        if (this.mChildFragmentManager != null) {
            this.mChildFragmentManager.noteStateNotSaved()
            this.mChildFragmentManager.execPendingActions()
        }

        this.mState = 5
        // mCalled is cleared so the check below can tell whether the hook reached the base
        // onResume, which sets it to true.
        this.mCalled = false
        resume()
        if (!this.mCalled) {
            throw SuperNotCalledException("Fragment $this did not call through to super.onResume()")
        } else {
            if (this.mChildFragmentManager != null) {
                this.mChildFragmentManager.dispatchResume()
                this.mChildFragmentManager.execPendingActions()
            }

            this.mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        }
    }

    /**
     * An override that skips onResume leaves mCalled false and makes performResume throw.
     */
    internal open fun resume() {
        this.onResume()
    }

    override fun performPause() {
        // The lifecycle pause event is sent before the children and the hook, the reverse of
        // resume's order.
        this.mLifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        if (this.mChildFragmentManager != null) {
            this.mChildFragmentManager.dispatchPause()
        }

        this.mState = 4
        this.mCalled = false
        pause()
        if (!this.mCalled) {
            throw SuperNotCalledException("Fragment $this did not call through to super.onPause()")
        }
    }

    internal open fun pause() {
        this.onPause()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        this.mDismissed = false
        this.mShownByMe = true
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
    }

    override fun show(transaction: FragmentTransaction, tag: String?): Int {
        this.mDismissed = false
        this.mShownByMe = true
        transaction.add(this, tag)
        // Clears mViewDestroyed and stores the commit's return value as the back stack id, which
        // is also returned.
        this.mViewDestroyed = false
        this.mBackStackId = transaction.commitAllowingStateLoss()
        return this.mBackStackId
    }

    override fun showNow(manager: FragmentManager, tag: String?) {
        this.mDismissed = false
        this.mShownByMe = true
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        // Commits synchronously, so the fragment is added before showNow returns.
        ft.commitNowAllowingStateLoss()
    }
}
