/*
 * Drives the dialogs list screen: it inflates the list layout, owns the RecyclerView and its
 * adapter, and keeps one ListState and one TypingState that the adapter reads. Data enters through
 * applyState and setTyping, and every user gesture is forwarded to a single DialogsListener.
 * applyState copies a model into ListState, and updateViews then switches between the progress,
 * empty and content views. In the content case, and on each visible-range change while started,
 * maybeLoadMore asks the listener for more items near the end. Action menus, confirmations and
 * progress popups are created on demand, and onDestroy tears them all down through dismissAll and
 * unregisters the time-change receiver.
 */
package com.vk.im.ui.components.dialogs_list.adapter;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.vk.im.engine.models.Member;
import com.vk.im.engine.models.dialogs.ChatSettings;
import com.vk.im.engine.models.dialogs.Dialog;
import com.vk.im.ui.ResourceIds.IdRes;
import com.vk.im.ui.ResourceIds.LayoutIds;
import com.vk.im.ui.ResourceIds.StringRes;
import com.vk.im.ui.ResourceIds.StyleRes;
import com.vk.im.ui.analytics.DialogActionTracker;
import com.vk.im.ui.components.ViewController;
import com.vk.im.ui.components.common.DialogAction;
import com.vk.im.ui.components.dialogs_list.vc_models.DialogsListModel;
import com.vk.im.ui.components.dialogs_list.vc_models.ScrollParams;
import com.vk.im.ui.components.viewcontrollers.popup.PopupControllers;
import com.vk.im.ui.components.viewcontrollers.popup.PopupDialogs;
import com.vk.im.ui.formatters.PeerNameFormatter;
import com.vk.im.ui.utils.DialogTitleUtils;
import com.vk.im.ui.utils.IntentFilters;
import com.vk.im.ui.utils.decoration.RecycledPool;
import com.vk.im.ui.utils.decoration.ScrollThresholdListener;
import com.vk.im.ui.utils.decoration.VisibleRangeListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DialogsListView extends ViewController {
    /**
     * Registered in onCreateView and unregistered in onDestroy; each broadcast re-runs updateViews
     * with the current state.
     */
    private TimeChangeReceiver timeChangeReceiver;
    private PopupControllers popupManager;

    /**
     * Taken from the root view in onCreateView and used for strings, dialogs and receiver
     * registration, so it is null until then.
     */
    private Context context2;

    /**
     * Created on the thread that runs onCreateView; updateViews posts its load-more check here,
     * and onDestroy drops every pending post.
     */
    private Handler handler;

    private View progressView;
    private View emptyView;
    private RecyclerView recyclerView;
    /**
     * Queried for visible positions by the posted load-more check, by scroll save and restore, and
     * by scrollToTop.
     */
    LinearLayoutManager layoutManager;
    private DialogsAdapter adapter;
    private ScrollListener scrollListener;
    private EdgeScrollListener edgeScrollListener;

    /**
     * At most one action menu is kept; showActionsMenu and confirmClearAndLeave dismiss the
     * previous one through checkInitialized.
     */
    private AlertDialog actionDialog;
    /**
     * At most one progress popup is kept; each show*Progress method dismisses the previous one
     * through checkNotDestroyed first.
     */
    private ProgressDialog progressDialog;
    private PeerNameFormatter formatter;

    private ListState state;
    private TypingState typingState;

    /**
     * Nullable; every callback site checks it, so events are dropped while no listener is set.
     */
    DialogsListener listener = null;

    private final class TimeChangeReceiver extends BroadcastReceiver {
        private TimeChangeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            updateViews("Time changed");
        }
    }

    /**
     * Forwards edge scrolls to the listener only when the base class reports that the threshold
     * was crossed.
     */
    private final class EdgeScrollListener extends ScrollThresholdListener {
        public EdgeScrollListener(int threshold) {
            super(threshold);
        }

        @Override
        public void onScrollUp(boolean upThresholdCrossed) {
            if (upThresholdCrossed && DialogsListView.this.listener != null) {
                DialogsListView.this.listener.onScrolledToStart();
            }
        }

        @Override
        public void onScrollDown(boolean downThresholdCrossed) {
            if (downThresholdCrossed && DialogsListView.this.listener != null) {
                DialogsListView.this.listener.onScrolledToEnd();
            }
        }
    }

    /**
     * Feeds the last visible position and item count into maybeLoadMore, with "Scroll" as the
     * reason.
     */
    private final class ScrollListener extends VisibleRangeListener {
        private ScrollListener() {
        }

        @Override
        public void onVisibleRangeChanged(int firstVisiblePos, int lastVisiblePos, int totalCount) {
            DialogsListView.this.maybeLoadMore("Scroll", lastVisiblePos, totalCount);
        }
    }

    public final void setListener(DialogsListener listener) {
        this.listener = listener;
    }

    /**
     * Order matters: the adapter is wired with null state before state and typingState exist, and
     * checkMainThread and setTyping both need those two objects, so they run only after the two
     * new statements.
     */
    @Override
    @NonNull
    protected final View onCreateView(@NonNull LayoutInflater inflater, @NonNull ViewGroup root) {
        this.context2 = root.getContext();
        this.formatter = new PeerNameFormatter();
        this.timeChangeReceiver = new TimeChangeReceiver();
        this.handler = new Handler();
        this.popupManager = new PopupControllers(this.context2);

        View view = inflater.inflate(LayoutIds.vkim_dialogs_list, root, false);
        this.progressView = view.findViewById(IdRes.progress_view);
        this.emptyView = view.findViewById(IdRes.dialogs_empty);
        this.recyclerView = (RecyclerView) view.findViewById(IdRes.dialogs_list);
        // The layout is not reversed.
        this.layoutManager = new LinearLayoutManager(this.context2, LinearLayoutManager.VERTICAL, false);
        this.adapter = new DialogsAdapter();
        this.adapter.setState(null);
        this.adapter.setTypingState(null);
        this.adapter.setListener(new DialogsAdapterListener(this));
        this.scrollListener = new ScrollListener();
        // The edge threshold is the platform's scaled touch slop, in pixels for this display.
        int touchSlop = ViewConfiguration.get(this.context2).getScaledTouchSlop();
        this.edgeScrollListener = new EdgeScrollListener(touchSlop);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setRecycledViewPool(new RecycledPool());
        this.recyclerView.addItemDecoration(new DividerDecoration());
        // With no item animator, adapter updates apply without change animations.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setAdapter(this.adapter);
        this.state = new ListState();
        this.typingState = new TypingState();
        checkMainThread();
        // An empty map still runs setTyping, which hands typingState to the adapter for the first
        // time.
        setTyping(Collections.<Integer, List<Member>>emptyMap());
        this.context2.registerReceiver(this.timeChangeReceiver, IntentFilters.timeChanged());
        return view;
    }

    @Override
    protected final void onStart() {
        super.onStart();
        // Scroll listeners are attached only between onStart and onStop, so scroll-driven
        // load-more and edge callbacks stop while the screen is stopped.
        this.recyclerView.addOnScrollListener(this.edgeScrollListener);
        this.recyclerView.addOnScrollListener(this.scrollListener);
    }

    @Override
    protected final void onStop() {
        super.onStop();
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.removeOnScrollListener(this.scrollListener);
        this.recyclerView.removeOnScrollListener(this.edgeScrollListener);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Removes the posted load-more check, so it cannot run after teardown.
        this.handler.removeCallbacksAndMessages(null);
        dismissAll();
        this.context2.unregisterReceiver(this.timeChangeReceiver);
    }

    /**
     * Resets the list state to progress (1) and empties its collections. applyState stores the
     * caller's collections by reference, so these clear() calls also empty the collections of the
     * last applied DialogsListModel.
     */
    public final void checkMainThread() {
        this.state.state = 1;
        this.state.currentMember = new Member();
        this.state.history.clear();
        this.state.isShowLoadMore = false;
        this.state.members.clear();
        this.state.latestMsg.clear();
        this.state.latestMsgText.clear();
        this.state.state = 1;
        updateViews("Show progress");
    }

    /**
     * The mode becomes 2 (empty) when the model has no dialogs and 3 otherwise. For example, a
     * model with zero dialogs hides progress, shows the empty view and clears the adapter's state.
     * Fields are assigned, not copied, and reason passes through to maybeLoadMore and on to the
     * listener.
     */
    public final void applyState(@Nullable final Object reason, DialogsListModel st) {
        this.state.state = st.dialogs.isEmpty() ? 2 : 3;
        this.state.currentMember = st.member;
        this.state.history = st.dialogs;
        this.state.isShowLoadMore = st.hasHistoryBefore;
        this.state.members = st.profiles;
        this.state.latestMsg = st.latestMsg;
        this.state.latestMsgText = st.drafts;
        updateViews(reason);
    }

    /**
     * Any state other than 1, 2 or 3 throws.
     */
    private void updateViews(@Nullable final Object reason) {
        // States 1 and 2 both pass null to the adapter, so no rows are bound while the progress or
        // empty view is showing.
        if (this.state.state == 1) {
            this.progressView.setVisibility(View.VISIBLE);
            this.emptyView.setVisibility(View.GONE);
            this.adapter.setState(null);
            return;
        } else if (this.state.state == 2) {
            this.progressView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.VISIBLE);
            this.adapter.setState(null);
            return;
        } else if (this.state.state == 3) {
            this.progressView.setVisibility(View.GONE);
            this.emptyView.setVisibility(View.GONE);
            this.adapter.setState(this.state);
            // The load-more check runs later through the handler instead of inline. If either
            // visible position is -1, nothing is laid out yet and the check is skipped.
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    int first = DialogsListView.this.layoutManager.findFirstVisibleItemPosition();
                    int last = DialogsListView.this.layoutManager.findLastVisibleItemPosition();
                    int count = DialogsListView.this.layoutManager.getItemCount();
                    if (first != -1 && last != -1) {
                        DialogsListView.this.maybeLoadMore(reason, last, count);
                    }
                }
            });
            return;
        } else {
            throw new IllegalStateException("Unknown StateList state: " + this.state.state);
        }
    }

    /**
     * The same TypingState instance is reused: it is cleared, refilled from the given map's
     * entries (the member lists themselves are shared), and handed to the adapter again.
     */
    public final void setTyping(Map<Integer, List<Member>> typing) {
        this.typingState.typing.clear();
        this.typingState.typing.putAll(typing);
        this.adapter.setTypingState(this.typingState);
    }

    /**
     * Closes any open action menu first. The fixed list below sets the menu order, and retainAll
     * keeps only the entries that are also in actions, so the caller's order and any duplicates do
     * not matter. names is built in the same order, so the row index maps straight back to an
     * action. Example: actions [CLEAR_HISTORY, NOTIFICATIONS_OFF] gives options
     * [NOTIFICATIONS_OFF, CLEAR_HISTORY], and tapping row 1 runs CLEAR_HISTORY.
     */
    public final void showActionsMenu(final Dialog dialog, List<DialogAction> actions) {
        checkInitialized();
        List options = new ArrayList();
        options.add(DialogAction.CREATE_SHORTCUT);
        options.add(DialogAction.NOTIFICATIONS_ON);
        options.add(DialogAction.NOTIFICATIONS_OFF);
        options.add(DialogAction.MSGS_RECEIVE_ENABLED_ON);
        options.add(DialogAction.MSGS_RECEIVE_ENABLED_OFF);
        options.add(DialogAction.CLEAR_HISTORY);
        options.add(DialogAction.CLEAR_HISTORY_AND_LEAVE);
        options.add(DialogAction.LEAVE_CHANNEL);
        options.add(DialogAction.RETURN);
        options.add(DialogAction.RETURN_TO_CHANNEL);
        options.retainAll(actions);
        List names = new ArrayList();
        // Each of the ten retained values has its own case, so the default branch throws only for
        // a value added above without a label.
        for (DialogAction item : (List<DialogAction>) options) {
            switch (item) {
                case CREATE_SHORTCUT:
                    names.add(this.context2.getString(StringRes.vkim_dialogs_list_option_create_shortcut));
                    break;
                case NOTIFICATIONS_ON:
                    names.add(this.context2.getString(StringRes.vkim_dialogs_list_option_notifications_on));
                    break;
                case NOTIFICATIONS_OFF:
                    names.add(this.context2.getString(StringRes.vkim_dialogs_list_option_notifications_off));
                    break;
                case MSGS_RECEIVE_ENABLED_ON:
                    names.add(this.context2.getString(StringRes.vkim_dialogs_list_option_msg_receive_enable));
                    break;
                case MSGS_RECEIVE_ENABLED_OFF:
                    names.add(this.context2.getString(StringRes.vkim_dialogs_list_option_msg_receive_disable));
                    break;
                case CLEAR_HISTORY:
                    names.add(this.context2.getString(StringRes.vkim_dialogs_list_option_clear));
                    break;
                case CLEAR_HISTORY_AND_LEAVE:
                    names.add(this.context2.getString(StringRes.vkim_dialogs_list_option_clear_and_leave));
                    break;
                case LEAVE_CHANNEL:
                    names.add(this.context2.getString(StringRes.vkim_msg_header_menu_leave_channel));
                    break;
                case RETURN:
                    names.add(this.context2.getString(StringRes.vkim_dialogs_list_option_return));
                    break;
                case RETURN_TO_CHANNEL:
                    names.add(this.context2.getString(StringRes.vkim_msg_header_menu_return_to_channel));
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown option: " + item);
            }
        }
        // The tracker records a start here, a success with the chosen action on click, and a
        // cancel on any dismissal, including one made through checkInitialized.
        DialogActionTracker.INSTANCE.markStarted();
        // Final alias so the click listener can map the tapped index back to its action.
        final List list = options;
        this.actionDialog = new AlertDialog.Builder(this.context2, StyleRes.VkIm_Dialog_Submit).setTitle(getDialogTitle(dialog)).setAdapter(new ArrayAdapter(this.context2, LayoutIds.vkim_alert_item_simple, names), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface di, int which) {
                DialogAction action = (DialogAction) list.get(which);
                DialogActionTracker.INSTANCE.trackSucceeded(action, true);
                switch (action) {
                    case CREATE_SHORTCUT:
                        if (DialogsListView.this.listener != null) {
                            DialogsListView.this.listener.onCreateShortcut(dialog);
                            return;
                        }
                        return;
                    case NOTIFICATIONS_ON:
                        if (DialogsListView.this.listener != null) {
                            DialogsListView.this.listener.onNotificationsChanged(dialog, true);
                            return;
                        }
                        return;
                    case NOTIFICATIONS_OFF:
                        if (DialogsListView.this.listener != null) {
                            DialogsListView.this.listener.onNotificationsChanged(dialog, false);
                            return;
                        }
                        return;
                    case MSGS_RECEIVE_ENABLED_ON:
                        if (DialogsListView.this.listener != null) {
                            DialogsListView.this.listener.onMessagesReceiveChanged(dialog, true);
                            return;
                        }
                        return;
                    case MSGS_RECEIVE_ENABLED_OFF:
                        if (DialogsListView.this.listener != null) {
                            DialogsListView.this.listener.onMessagesReceiveChanged(dialog, false);
                            return;
                        }
                        return;
                    // The clear options do not act directly; they open a second confirmation that
                    // calls the listener only when accepted.
                    case CLEAR_HISTORY:
                        DialogsListView.this.confirmClearHistory(dialog);
                        return;
                    case CLEAR_HISTORY_AND_LEAVE:
                        DialogsListView.this.confirmClearAndLeave(dialog);
                        return;
                    // Leaving a channel confirms through the same listener method as
                    // clear-and-leave, but passes false for clearHistory.
                    case LEAVE_CHANNEL:
                        DialogsListView.this.popupManager.getDialogPopup().showClearConfirm(StringRes.vkim_msg_header_leave_channel_submit_desc, new Function0<Unit>() {
                            @Override
                            public final Unit invoke() {
                                if (DialogsListView.this.listener != null) {
                                    DialogsListView.this.listener.onClearAndLeaveConfirmed(dialog, false);
                                }
                                return Unit.INSTANCE;
                            }
                        });
                        return;
                    // Both return variants go to the same listener call.
                    case RETURN:
                    case RETURN_TO_CHANNEL:
                        if (DialogsListView.this.listener != null) {
                            DialogsListView.this.listener.onReturnToChannel(dialog);
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface dialog) {
                DialogActionTracker.INSTANCE.trackCanceled();
            }
        }).setCancelable(true).create();
        this.actionDialog.setCanceledOnTouchOutside(true);
        this.actionDialog.show();
        // Applied after show(), once the dialog has built its title view.
        DialogTitleUtils.limitTitleLines(this.actionDialog);
    }

    /**
     * Dismisses and forgets the open action menu; does nothing when none is shown.
     */
    public final void checkInitialized() {
        if (this.actionDialog != null) {
            this.actionDialog.dismiss();
            this.actionDialog = null;
        }
    }

    /**
     * The listener hears of the clear only when the user accepts the confirmation popup.
     */
    public final void confirmClearHistory(final Dialog dialog) {
        this.popupManager.getDialogPopup().showClearConfirm(StringRes.vkim_msg_header_clear_submit_desc, new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                if (DialogsListView.this.listener != null) {
                    DialogsListView.this.listener.onClearHistoryConfirmed(dialog);
                }
                return Unit.INSTANCE;
            }
        });
    }

    /**
     * Replaces any open progress popup. Cancelling it reports onClearCancelled, whereas the leave
     * and return progress popups report onProgressCancelled.
     */
    public final void showClearProgress(final Dialog dialog) {
        checkNotDestroyed();
        this.progressDialog = PopupDialogs.createProgressDialog(getContext(), 0, getDialogTitle(dialog), StringRes.vkim_dialogs_list_clear_progress_desc, "", new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                if (DialogsListView.this.listener != null) {
                    DialogsListView.this.listener.onClearCancelled();
                }
                return Unit.INSTANCE;
            }
        }, null);
        this.progressDialog.show();
    }

    /**
     * Dismisses and forgets the open progress popup; does nothing when none is shown.
     */
    public final void checkNotDestroyed() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }
    }

    /**
     * Closes the action menu first, then asks for confirmation; accepting it passes true for
     * clearHistory.
     */
    public final void confirmClearAndLeave(final Dialog dialog) {
        checkInitialized();
        this.popupManager.getDialogPopup().showClearConfirm(StringRes.vkim_dialogs_list_clear_and_leave_submit_desc, new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                if (DialogsListView.this.listener != null) {
                    DialogsListView.this.listener.onClearAndLeaveConfirmed(dialog, true);
                }
                return Unit.INSTANCE;
            }
        });
    }

    public final void showLeaveProgress(final Dialog dialog) {
        checkNotDestroyed();
        ChatSettings settings = dialog.getChatSettings();
        // A null ChatSettings is treated like a non-channel chat and gets the generic
        // clear-and-leave text; only channels get the leave-channel text.
        int progressText = (settings == null || !settings.isChannel()) ? StringRes.vkim_dialogs_list_clear_and_leave_progress_desc : StringRes.vkim_msg_header_leave_channel_progress_desc;
        this.progressDialog = PopupDialogs.createProgressDialog(getContext(), 0, getDialogTitle(dialog), progressText, "", new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                if (DialogsListView.this.listener != null) {
                    DialogsListView.this.listener.onProgressCancelled();
                }
                return Unit.INSTANCE;
            }
        }, null);
        this.progressDialog.show();
    }

    public final void showReturnProgress(final Dialog dialog) {
        checkNotDestroyed();
        ChatSettings settings = dialog.getChatSettings();
        // Same choice as in showLeaveProgress: the channel text is used only when the settings
        // exist and mark a channel.
        int progressText = (settings == null || !settings.isChannel()) ? StringRes.vkim_dialogs_list_return_progress_desc : StringRes.vkim_msg_header_return_to_channel_progress_desc;
        this.progressDialog = PopupDialogs.createProgressDialog(getContext(), 0, getDialogTitle(dialog), progressText, "", new Function0<Unit>() {
            @Override
            public final Unit invoke() {
                if (DialogsListView.this.listener != null) {
                    DialogsListView.this.listener.onProgressCancelled();
                }
                return Unit.INSTANCE;
            }
        }, null);
        this.progressDialog.show();
    }

    /**
     * Releases the shared popups, then the action menu and the progress popup, so nothing stays on
     * screen after onDestroy.
     */
    public final void dismissAll() {
        this.popupManager.release();
        checkInitialized();
        checkNotDestroyed();
    }

    /**
     * Child 0 is the first laid-out row, so its top edge is the offset of the first visible
     * position. Example: position 12 with its top 40 px above the list gives {12, -40}. With no
     * children or no items, the defaults of a new ScrollParams are returned.
     */
    public final ScrollParams getScrollParams() {
        ScrollParams result = new ScrollParams();
        if (this.recyclerView.getChildCount() > 0 && this.adapter.getItemCount() > 0) {
            result.position = this.layoutManager.findFirstVisibleItemPosition();
            result.offsetY = this.recyclerView.getChildAt(0).getTop();
        }
        return result;
    }

    /**
     * The padding is subtracted because getTop counts from the RecyclerView's edge. Example:
     * offsetY 24 with padding 8 restores at offset 16. Positions below 0 or past the current item
     * count are ignored.
     */
    public final void restoreScrollParams(ScrollParams state) {
        int pos = state.position;
        int top = state.offsetY;
        if (this.adapter.getItemCount() > 0 && pos >= 0 && pos < this.layoutManager.getItemCount()) {
            this.layoutManager.scrollToPositionWithOffset(pos, top - this.recyclerView.getPaddingTop());
        }
    }

    /**
     * Smooth scrolling is used only when fewer than 50 items lie above; from farther down the list
     * jumps straight to position 0. An in-flight fling is stopped first.
     */
    public final void scrollToTop() {
        if (this.layoutManager.getItemCount() > 0) {
            this.recyclerView.stopScroll();
            if (this.layoutManager.findFirstVisibleItemPosition() < 50) {
                this.layoutManager.smoothScrollToPosition(this.recyclerView, null, 0);
            } else {
                this.layoutManager.scrollToPosition(0);
            }
        }
    }

    // Asks for more dialogs once the last visible item is close to the end of the list.
    final void maybeLoadMore(@Nullable Object reason, int lastVisiblePos, int totalCount) {
        // Example: with totalCount 100, last 85 leaves 15 and triggers a load, while last 84
        // leaves 16 and does nothing. Each range change near the end triggers another request.
        if (totalCount > 0 && totalCount - lastVisiblePos <= 15 && this.listener != null) {
            this.listener.onLoadMore(reason);
        }
    }

    /**
     * Formats the title using the profiles from the last applied state.
     */
    private CharSequence getDialogTitle(Dialog dialog) {
        return this.formatter.formatDialog(dialog, this.state.members);
    }

    /**
     * The id is resolved against the current history; nothing happens if it is no longer there or
     * no listener is set.
     */
    final void onDialogClicked(Long dialogId) {
        Dialog dialog = this.state.findDialog(dialogId);
        if (dialog != null && this.listener != null) {
            this.listener.onDialogClicked(dialog, this.state.members);
        }
    }

    final void onDialogMenuRequested(Long dialogId) {
        Dialog dialog = this.state.findDialog(dialogId);
        if (dialog != null && this.listener != null) {
            this.listener.onDialogMenuRequested(dialog);
        }
    }
}
