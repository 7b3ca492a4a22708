/*
 * Runs message and peer searches for a view controller that reports user actions back through the
 * SearchCallbacks methods. Query and item callbacks go into load(), which builds a
 * MsgSearchLoadCmd, runs it on the engine and hands the resulting SearchState to the view on the
 * main thread. Two fields are shared by every path: state holds the latest results, and
 * searchDisposable is non-null while a load is running. Because load() refuses to start while
 * searchDisposable is set, the query handlers dispose it first. Analytics calls go to
 * SearchAnalytics at reset, load start, tab switch, selection and hide.
 */
package com.vk.im.ui.components.msg_search

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.analytics.eventtracking.VkTracker
import com.vk.core.util.ContextUtils
import com.vk.core.util.DestroyableProviders
import com.vk.im.api.utils.NetworkBroadcastReceiver
import com.vk.im.engine.ImEngine
import com.vk.im.engine.concurrent.ImExecutors
import com.vk.im.engine.models.Profiles
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.ui.R
import com.vk.im.ui.components.LifecycleComponent
import com.vk.im.ui.components.common.ErrorReporter
import com.vk.im.ui.components.dialogs_list.SelectionMode
import com.vk.im.ui.components.msg_search.pager.HideReason
import com.vk.im.ui.components.msg_search.pager.MsgSearchVc
import com.vk.im.ui.components.msg_search.pager.SearchCallbacks
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Component for searching msgs and peers
 */
class MsgSearchComponent(
    private val engine: ImEngine,
    private val context: Context,
    private val selectionMode: SelectionMode
) : LifecycleComponent(), SearchCallbacks {

    interface SearchListener {
        fun isSearchActive(): Boolean
        fun onMessageSelected(dialog: Dialog, msgVkId: Int, query: CharSequence)
        fun onDialogSelected(dialog: Dialog, profiles: Profiles)
        fun onSearchHidden()
        fun onCleared()
    }

    /**
     * All calls through it use safe calls, so with no listener the events are dropped and
     * isSearchActive reports false.
     */
    var listener: SearchListener? = null

    /**
     * Created on the first get(); onDestroyView releases it through destroy().
     */
    private val vc = DestroyableProviders.create { MsgSearchVc(this, selectionMode, context) }

    /**
     * A successful load replaces it entirely, while onSearchQuery clears it and changes its query
     * and source in place.
     */
    private var state = SearchState(query = "", mode = SearchMode.PEERS)
    /**
     * Non-null only while a load subscription is active; doFinally and the error handler in load()
     * set it back to null.
     */
    private var searchDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        return vc.get().createView(container)
    }

    override fun onDestroyView() {
        // Disposed before the controller is destroyed so a pending result cannot reach applySearch
        // on a destroyed view.
        searchDisposable?.dispose()
        searchDisposable = null
        vc.destroy()
    }

    fun reset() {
        // Restarts the analytics session, which sets the start time and clears the recorded search
        // and success flag.
        SearchAnalytics.resetSearch()
        vc.get().show()
    }

    fun setQuery(query: String) {
        vc.get().setQuery(query)
    }

    fun tryHide(reason: HideReason): Boolean {
        return vc.get().hide(reason)
    }

    override fun isSearchActive(): Boolean {
        return listener?.isSearchActive() ?: false
    }

    override fun canLoadMorePeers(): Boolean {
        // Becomes false once a loaded SearchState marks its peer results as full.
        return !state.isFullResultForPeers
    }

    override fun canLoadMoreMessages(): Boolean {
        return !state.isFullResultForMsgs
    }

    override fun onLoadMore() {
        listener?.onCleared()
        SearchAnalytics.trackVoice()
    }

    override fun onHideReason(reason: HideReason) {
        listener?.onSearchHidden()
        SearchAnalytics.trackCanceled(reason)
    }

    override fun onItemClick(item: Any, searchMode: SearchMode, position: Int) {
        // The item is passed as the engine caller and the position as requestMoreItems, so
        // position 0 in MESSAGES mode picks the source again and enables the timeout fallback.
        load(item, searchMode, true, position)
    }

    override fun onSearchModeChanged(mode: SearchMode) {
        SearchAnalytics.trackTabSwitched(true, mode)
    }

    override fun onSearchQuery(q: CharSequence, searchMode: SearchMode) {
        // Unlike onSearchQueryWithFlag, this always restarts: it cancels any running load, empties
        // the state and picks the source from current connectivity.
        searchDisposable?.dispose()
        searchDisposable = null

        state.clear()
        state.query = q.toString()
        state.source = networkOrCache()

        vc.get().hideResults(true)

        load("ImMsgSearch", searchMode, true, 0)
    }

    /**
     * Reloads results only when the query or the current mode has changed.
     */
    override fun onSearchQueryWithFlag(q: CharSequence, searchMode: SearchMode, switchedByUser: Boolean) {
        val sameQuery = state.query == q
        // ALL counts as matching any requested mode; for example, with state.mode ALL and the same
        // query, a switch to PEERS loads nothing.
        val sameMode = state.mode == searchMode || state.mode == SearchMode.ALL

        if (!sameQuery || !sameMode) {
            searchDisposable?.dispose()
            searchDisposable = null

            // If only the mode changed, the earlier state and its messages are kept, so the next
            // command's offset is the existing state.msgs.size.
            if (!sameQuery) {
                state.clear()
                state.query = q.toString()
            }

            vc.get().hideResults()

            load("ImMsgSearch", searchMode, switchedByUser, 0)
        }
    }

    /**
     * Handle click on search message item
     *
     * @param dialog selected dialog
     */
    override fun onDialogClick(dialog: Dialog, msgVkId: Int, cmid: Int) {
        // The current query is handed on with the message id, and success is tracked as OPEN
        // whatever selectionMode the component has.
        listener?.onMessageSelected(dialog, msgVkId, state.query)
        SearchAnalytics.trackSucceed(SelectionMode.OPEN, cmid)
    }

    /**
     * Handle click on search peer item
     *
     * @param dialog peer to open
     */
    override fun onDialogMessageClick(dialog: Dialog, profiles: Profiles, cmid: Int) {
        listener?.onDialogSelected(dialog, profiles)
        SearchAnalytics.trackSucceed(selectionMode, cmid)
    }

    /**
     * Starts at most one load at a time, chooses the source, optionally races cache and network,
     * and applies the result on the main thread.
     */
    private fun load(
        caller: Any,
        newSearchMode: SearchMode,
        newQuery: Boolean,
        requestMoreItems: Int
    ) {
        // Another load is still in flight; this request is ignored, not queued.
        if (searchDisposable != null) {
            return
        }

        // True only for the first page (0) in MESSAGES mode; e.g. MESSAGES at 0 while online uses
        // NETWORK with a 10 s timeout, while PEERS at 0 reuses state.source.
        val forceNetworkSources = requestMoreItems == 0 && newSearchMode == SearchMode.MESSAGES

        val currentSource = if (forceNetworkSources) {
            networkOrCache()
        } else {
            state.source
        }

        // The offset grows with the loaded messages; after 20 messages the next command asks from
        // offset 20, and count is always 20.
        val cmd = MsgSearchLoadCmd(
            query = state.query,
            mode = newSearchMode,
            source = currentSource,
            offset = state.msgs.size
        )

        SearchAnalytics.startSearch(currentSource, newSearchMode, state.query)

        // For network peer searches the cache and network commands run together, so cached peers
        // can appear first and the network result then replaces them.
        val rx = if (cmd.source == Source.NETWORK && cmd.mode == SearchMode.PEERS) {
            Observable.create<SearchState> { emitter ->
                val waitNetwork = CountDownLatch(1)
                val disposables = CompositeDisposable()
                // Counting the latch down on cancel releases a network callback blocked in
                // await().
                emitter.setCancellable {
                    disposables.dispose()
                    waitNetwork.countDown()
                }

                val networkCmd = MsgSearchLoadCmd.withSource(cmd, Source.NETWORK)
                disposables.add(engine.executeRx(caller, networkCmd)
                        .observeOn(ImExecutors.scheduler)
                        .subscribe({ results ->
                            waitNetwork.await()
                            emitter.onNext(results)
                            emitter.onComplete()
                        }, {
                            emitter.tryOnError(it)
                        }))

                val cacheCmd = MsgSearchLoadCmd.withSource(cmd, Source.CACHE)
                disposables.add(engine.executeRx(caller, cacheCmd)
                        .subscribe({ results ->
                            if (!results.isEmptyFor(SearchMode.PEERS)) {
                                emitter.onNext(results)
                            }
                            waitNetwork.countDown()
                        }, {
                            // Counts down before the error so the network callback is not left
                            // waiting; after the error the emitter ignores further results.
                            waitNetwork.countDown()
                            emitter.tryOnError(it)
                        }))
            }
        } else {
            // just send a command
            engine.executeRx(caller, cmd)
                    .toObservable()
        }

        val ui = rx.observeOn(ImExecutors.scheduler)
                .let {
                    // On timeout or failure the main thread clears the state, shows the offline
                    // toast and logs the source switch, and then a blocking cache query runs on
                    // the executor in place of the failed stream.
                    if (forceNetworkSources) {
                        it
                            .timeout(10000, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .doOnError {
                                state.clear()
                                showOfflineToast()
                                SearchAnalytics.trackSourceSwitched()
                            }
                            .observeOn(ImExecutors.scheduler)
                            .onErrorResumeNext(Observable.create<SearchState> { emitter ->
                                val cacheCmd = MsgSearchLoadCmd.withSource(cmd, Source.CACHE)
                                // Runs on the ImExecutors scheduler, not on the main thread.
                                val openedSourceItems = engine.executeBlocking(caller, cacheCmd)
                                emitter.onNext(openedSourceItems)
                                emitter.onComplete()
                            })
                    } else it
                }
                .observeOn(AndroidSchedulers.mainThread())

        // doFinally reopens load() after completion, error or disposal.
        searchDisposable = ui
            .doFinally { searchDisposable = null }
            .subscribe({ result ->
                state = result
                // Later pages reuse the source chosen for this load through state.source, even
                // when the result came from the cache fallback.
                state.source = currentSource

                vc.get().applySearch(state)

                // The engine may answer in a different mode; the view then switches to that page,
                // and the switch is logged with newQuery as the by-user flag.
                if (result.mode != newSearchMode) {
                    vc.get().selectPage(result.mode!!)
                    SearchAnalytics.trackTabSwitched(newQuery, result.mode!!)
                }

            }, { e ->
                ErrorReporter.report(e)
                // Any load error hides the search with the ERROR reason after it is reported.
                vc.get().hide(HideReason.ERROR)
                VkTracker.trackThrowable(e)

                searchDisposable = null
            })
    }

    private fun showOfflineToast() {
        ContextUtils.showToastRes(context, R.string.vkim_search_offline, 1)
    }

    private fun networkOrCache(): Source {
        // Connectivity is read at call time, so each query or first-page load can switch between
        // network and cache.
        return if (NetworkBroadcastReceiver.isConnected()) {
            Source.NETWORK
        } else Source.CACHE
    }
}
