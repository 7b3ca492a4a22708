/*
 * Declares the two sides of a feed list. The view exposes its host fragment, its recycler views
 * and helpers for delayed actions, disposables, scroll listeners and item animations. The
 * presenter supplies the adapter and receives the lifecycle, scroll, back, configuration and
 * activity-result events passed on by the view.
 */
package com.vk.newsfeed.contracts

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.widget.AbsListView
import com.vk.core.fragments.HostFragment
import com.vk.lists.RecyclerPaginatedView
import io.reactivex.disposables.Disposable
import me.brasavel.appkit.views.UsableRecyclerView

/**
 * A list of feed entries (EntriesListFragment) and the presenter that fills it and answers its
 * events.
 */
interface NewsfeedContract {

    interface NewsfeedView : UsableRecyclerView.SelectorBoundsProvider {
        val fragment: HostFragment
        /**
         * Nullable, so a presenter must check for an activity before using it.
         */
        val hostActivity: Activity?
        val isContentVisible: Boolean

        /**
         * Both list views are nullable; callers have to handle their absence.
         */
        fun getRecyclerView(): RecyclerView?
        fun getPaginatedView(): RecyclerPaginatedView?
        fun runDelayed(action: () -> Unit, delayMs: Long)
        fun addDisposable(disposable: Disposable)
        fun addScrollListener(scrollListener: AbsListView.OnScrollListener)
        fun enableItemAnimations(enable: Boolean)
    }

    interface NewsfeedPresenter {
        fun getAdapter(): RecyclerView.Adapter<*>
        fun handleArguments(args: Bundle?)
        fun onScrolled(dx: Int, dy: Int)
        fun onScrollStateChanged(newState: Int)
        fun onBackClick(view: NewsfeedView)
        fun onBackPressed(): Boolean
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
        fun onConfigurationChanged()
        fun onShown()
        fun onResume()
        fun onPause()
        fun onDestroyView()
        fun onDestroy()
    }
}
