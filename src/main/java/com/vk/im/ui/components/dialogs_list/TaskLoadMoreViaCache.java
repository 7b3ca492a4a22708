/*
 * Loads the next page of dialogs from the local cache on the IO executor and merges it into the
 * presenter's shared DialogsListState. execute runs a cache-only DialogsHistoryExtGetCmd starting
 * at the since peer and merges that page into a history built from the current state. It then
 * formats latest-message texts and hands a LoadResult to deliverResult. onResult writes the result
 * into the state, re-renders the view while keeping its scroll position, and unbinds the view from
 * this task. onFinish cancels the pending load; errors are always logged but reported only while a
 * view is attached.
 */
package com.vk.im.ui.components.dialogs_list;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import com.vk.core.extensions.SparseArrayExtKt;
import com.vk.im.engine.ImEngine;
import com.vk.im.engine.commands.dialogs.DialogsHistoryExtGetCmd;
import com.vk.im.engine.concurrent.ImExecutors;
import com.vk.im.engine.models.Peer;
import com.vk.im.engine.models.ProfilesInfo;
import com.vk.im.engine.models.Source;
import com.vk.im.engine.models.dialogs.DialogsHistory;
import com.vk.im.engine.models.dialogs.DialogsHistoryExt;
import com.vk.im.engine.utils.DialogsHistoryMerger;
import com.vk.im.log.LogManager;
import com.vk.im.log.Logger;
import com.vk.im.ui.components.common.ErrorReporter;
import com.vk.im.ui.components.dialogs_list.adapter.DialogsListView;
import com.vk.im.ui.components.dialogs_list.formatters.DialogsTextFormatter;
import com.vk.im.ui.components.dialogs_list.vc_models.ScrollParams;
import com.vk.im.ui.utils.ui_queue_task.LightTask;

import java.util.concurrent.Future;

class TaskLoadMoreViaCache extends LightTask {

    private static final Logger LOG = LogManager.getLogger(TaskLoadMoreViaCache.class);

    @NonNull
    private final DialogsListPresenter presenter;

    @NonNull
    private final Peer mSinceWeight;
    /**
     * Maximum number of dialogs requested, passed unchanged to the command's setLimit.
     */
    private final int mLimit;

    /**
     * Stays null until execute submits the job, which is why onFinish checks it before cancelling.
     */
    @Nullable
    private Future<?> mLoadFuture;

    public TaskLoadMoreViaCache(@NonNull DialogsListPresenter presenter, @NonNull Peer sinceWeight, int limit) {
        this.presenter = presenter;
        mSinceWeight = sinceWeight;
        mLimit = limit;

        mLoadFuture = null;
    }

    @Override
    protected final void execute() {
        final ImEngine engine = this.presenter.getEngine();
        final DialogsListState state = this.presenter.getState();

        // The blocking engine call and the merge both run on the IO executor, not on the thread
        // that called execute.
        mLoadFuture = ImExecutors.INSTANCE.getIo().submit(new Runnable() {
            @Override
            public final void run() {
                try {
                    // The merge is fed a new DialogsHistory built from the current state rather
                    // than state.history itself; state.history is only overwritten later, in
                    // onResult.
                    final DialogsHistory fromHistory = new DialogsHistory(state.history);
                    // Source.CACHE restricts the command to stored data. This task is passed as
                    // the first argument of executeBlocking.
                    final DialogsHistoryExt cache = engine.executeBlocking(
                            TaskLoadMoreViaCache.this,
                            new DialogsHistoryExtGetCmd.Builder()
                                    .setSince(mSinceWeight)
                                    .setLimit(mLimit)
                                    .setSource(Source.CACHE)
                                    .build());
                    // mSinceWeight is the boundary at which the cached page is joined onto the
                    // existing history.
                    final DialogsHistory resultHistory = DialogsHistoryMerger.INSTANCE.merge(fromHistory, cache.getHistory(), mSinceWeight);
                    final LoadResult data = new LoadResult();
                    data.history = resultHistory;
                    data.latestMsgText = DialogsTextFormatter.INSTANCE.format(data.history.latestMsg);
                    data.profiles = cache.getMembers();
                    deliverResult(data);
                }
                catch (final Exception e) {
                    // Any exception from the command, merge or formatting goes to deliverError and
                    // from there to onError.
                    deliverError(e);
                }
            }
        });
    }

    @Override
    protected final void onFinish() {
        if (mLoadFuture != null) {
            mLoadFuture.cancel(true);
        }
    }

    @Override
    protected final void onResult(@Nullable final Object result) {
        // The cast holds because the only deliverResult call in execute passes a LoadResult.
        final LoadResult loadResult = (LoadResult) result;

        final DialogsListState state = this.presenter.getState();
        final DialogsListView view = this.presenter.getView();
        // Scroll position is captured before applyState so it can be restored after the list is
        // rebuilt; without this the list may jump.
        ScrollParams scrollParams = null;
        if (view != null) {
            scrollParams = view.getScrollParams();
        }

        // The field is not reassigned; the merged content is written into the existing
        // state.history object.
        state.history.copyFrom(loadResult.history);
        state.dialogsCache.merge(loadResult.profiles);
        SparseArrayExtKt.putAll(state.drafts, loadResult.latestMsgText);

        // hasMore is cleared unconditionally after a cache page, whatever its size.
        state.hasMore = false;

        if (view != null) {
            view.applyState(this, state.toViewModel());
            if (scrollParams != null) {
                view.restoreScrollParams(scrollParams);
            }
        }
        // The view is unbound from this task only after the new state has been applied.
        this.presenter.unbindView(this);
    }

    @Override
    protected final void onError(@NonNull final Throwable error) {
        LOG.error(error);
        if (this.presenter.getView() != null) {
            ErrorReporter.report(error);
        }
    }

    /**
     * Carries the merged history, formatted texts and member profiles from the background run to
     * onResult.
     */
    static final class LoadResult {
        public DialogsHistory history;
        public SparseArray<CharSequence> latestMsgText;
        public ProfilesInfo profiles;
    }

    @Override
    public String toString() {
        return "TaskLoadMoreViaCache{" +
                "mSinceWeight=" + mSinceWeight +
                ", mLimit=" + mLimit +
                "} " + super.toString();
    }

}
