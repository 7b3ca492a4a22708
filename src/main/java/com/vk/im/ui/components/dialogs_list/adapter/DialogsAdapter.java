/*
 * RecyclerView adapter that shows the dialogs of a ListState plus an optional trailing load-more
 * row. Each setter replaces its field and calls notifyDataSetChanged, so any change redraws the
 * whole list. Positions 0 to size-1 map to entries of state.history. The view type is chosen by
 * peer type, every dialog type uses a DialogItemHolder, and holders report clicks to the
 * DialogListener as item ids.
 */
package com.vk.im.ui.components.dialogs_list.adapter;

import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.vk.im.engine.models.dialogs.Dialog;

final class DialogsAdapter extends RecyclerView.Adapter {
    @Nullable
    private ListState state = null;

    @Nullable
    private TypingState typingState = null;

    @Nullable
    private DialogListener listener = null;

    public DialogsAdapter() {
        // Stable ids rely on getItemId: the dialog's id for a dialog row, and 0 for the load-more
        // row.
        setHasStableIds(true);
    }

    public final void setState(@Nullable ListState state) {
        this.state = state;
        notifyDataSetChanged();
    }

    public final void setTypingState(@Nullable TypingState typingState) {
        this.typingState = typingState;
        notifyDataSetChanged();
    }

    public final void setListener(@Nullable DialogListener listener) {
        this.listener = listener;
        notifyDataSetChanged();
    }

    private boolean hasLoadMore() {
        return state != null && state.isShowLoadMore;
    }

    private boolean isLoadMorePosition(int position) {
        // The load-more row is always last. For example, 5 dialogs with isShowLoadMore give a
        // count of 6, and position 5 is load-more.
        return hasLoadMore() && position == getItemCount() - 1;
    }

    @Override
    public final int getItemCount() {
        // A null state counts as zero dialogs, and with no load-more row the list is then empty.
        int size = (state == null)
                ? 0
                : state.history.size();
        return (hasLoadMore())
                ? size + 1
                : size;
    }

    @Override
    public final long getItemId(int position) {
        // Throws whenever state is null or the history is empty, except for the load-more row.
        if ((state == null || state.history.isEmpty()) && !isLoadMorePosition(position)) {
            throw new IllegalStateException("Expecting stateList not to be null or empty at this point");
        }
        if (isLoadMorePosition(position)) {
            // The load-more row always gets the fixed id 0.
            return 0L;
        }

        // Reached only for a position below history.size(), since the load-more position returned
        // above.
        return state.history.get(position).getId();
    }

    @Override
    public final int getItemViewType(int position) {
        if ((state == null || state.history.isEmpty()) && !isLoadMorePosition(position)) {
            throw new IllegalStateException("Expecting stateList not to be null or empty at this point");
        }
        if (isLoadMorePosition(position)) {
            // Type 10 marks the load-more row and is matched in onCreateViewHolder.
            return 10;
        }

        Dialog dialog = state.history.get(position);
        if (dialog == null) {
            throw new IllegalStateException("Dialog is null");
        }
        // USER maps to 1, EMAIL to 2, CHAT to 3 and GROUP to 4; any other peer type throws.
        switch (dialog.getPeerType()) {
            case USER:
                return 1;
            case GROUP:
                return 4;
            case CHAT:
                return 3;
            case EMAIL:
                return 2;
            default:
                throw new UnsupportedOperationException("Unknown dialog peer type: " + dialog);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Types 1 to 4 build the same DialogItemHolder; only type 10 builds a different holder.
        switch (viewType) {
            case 1:
                holder = DialogItemHolder.create(parent);
                break;
            case 3:
                holder = DialogItemHolder.create(parent);
                break;
            case 4:
                holder = DialogItemHolder.create(parent);
                break;
            case 2:
                holder = DialogItemHolder.create(parent);
                break;
            case 10:
                holder = LoadMoreViewHolder.create(parent);
                break;
            default:
                throw new UnsupportedOperationException("Unknown view type: " + viewType);
        }
        if (holder instanceof DialogItemHolder) {
            DialogItemHolder historyHolder = (DialogItemHolder) holder;
            // The listener field is read when the click happens, so setListener still takes effect
            // for holders created earlier.
            historyHolder.setClickListener(new DialogItemHolder.ClickListener() {
                @Override
                public final void onItemClick(int position) {
                    if (listener != null) {
                        // The position is turned into the dialog id through getItemId and boxed to
                        // Long.
                        listener.onDialogClicked(getItemId(position));
                    }
                }
            });
            historyHolder.setLongClickListener(new DialogItemHolder.LongClickListener() {
                @Override
                public final void onItemLongClick(int position) {
                    if (listener != null) {
                        listener.onDialogMenuRequested(getItemId(position));
                    }
                }
            });
        }
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The load-more type falls through to the default case and binds nothing.
        switch (getItemViewType(position)) {
            case 1:
            case 2:
            case 3:
            case 4:
                DialogItemHolder dialogHolder = (DialogItemHolder) holder;
                Dialog dialog = state.history.get(position);
                // latestMsg and latestMsgText are looked up by dialog id, not by position.
                // typingState may be null here.
                dialogHolder.bind(dialog, state.latestMsg.get(dialog.getId()), state.latestMsgText.get(dialog.getId()), state.members, state.currentMember, typingState);
                break;
            default:
                break;
        }
    }
}
