/*
 * Displays live-stream chat events in a RecyclerView, using each event's numeric type as the view
 * type. That one value chooses both the row view that is built and how it is bound: types 1, 10,
 * 11 and 13 become announcement rows and type 2 becomes a comment row. Both row kinds get the
 * presenter so their actions route back to it. The presenter fills the list through getItems and
 * sends the change notices itself.
 */
package sova.x.live.views.chat;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import sova.x.live.api.models.LiveEventModel;
import sova.x.live.views.chat.items.DismissableView;
import sova.x.live.views.chat.items.LiveAnnounceView;
import sova.x.live.views.chat.items.LiveCommentView;

public final class ChatAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * The presenter adds and removes entries in this list directly through getItems. The adapter
     * never changes the list itself.
     */
    private final List<LiveEventModel> items;
    private final ChatContract.ChatPresenter presenter;

    public ChatAdapter(ChatContract.ChatPresenter presenter) {
        this.presenter = presenter;
        items = new ArrayList<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = null;
        switch (viewType) {
            // announcement rows
            case 1:
            case 10:
            case 11:
            case 13:
                LiveAnnounceView announce = new LiveAnnounceView(parent.getContext());
                announce.setPresenter(presenter);

                view = announce;
                break;

            // comment rows
            case 2:
                LiveCommentView comment = new LiveCommentView(parent.getContext());
                comment.setPresenter(presenter);

                view = comment;
                break;
        }

        if (view == null) {
            return null;
        }

        // The row views hold their own state, so an anonymous holder that only wraps itemView is
        // enough.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final LiveEventModel item = items.get(position);
        switch (item.type) {
            case 1:
            case 10:
            case 11:
            case 13:
                // The cast depends on this case list matching the one in onCreateViewHolder,
                // because the holder was built for this same item.type.
                LiveAnnounceView announce = (LiveAnnounceView) holder.itemView;
                announce.setModel(item);

                break;
            case 2:
                LiveCommentView comment = (LiveCommentView) holder.itemView;
                comment.setModel(item);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        final LiveEventModel item = items.get(position);

        return item.type;
    }

    public List<LiveEventModel> getItems() {
        return items;
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        // A row that implements DismissableView is dismissed whenever it leaves the window, either
        // by scrolling off or by removal.
        if (holder.itemView instanceof DismissableView) {
            ((DismissableView) holder.itemView).dismiss();
        }

        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row position, so it belongs to the slot and not to the event in it.
        return position;
    }
}
