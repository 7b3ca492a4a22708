/*
 * Feeds the gift catalog into a RecyclerView. Each row is a GiftItemView wired to the shared
 * presenter and bound with its gift plus a flag for whether it matches the presenter's selected
 * gift. The presenter fills the list returned by getGifts directly and then notifies the adapter.
 * It calls setItemSelected to flip selection on rows already on screen, which relies on the
 * RecyclerView captured in onAttachedToRecyclerView.
 */
package sova.live.views.gifts;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import sova.x.api.models.CatalogedGift;
import sova.live.views.gifts.items.GiftItemView;

public final class GiftAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final GiftContract.GiftsPresenter presenter;
    private final List<CatalogedGift> gifts = new ArrayList<>();
    private RecyclerView recyclerView;

    public GiftAdapter(GiftContract.GiftsPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        GiftItemView v = new GiftItemView(parent.getContext());
        v.setPresenter(presenter);
        return new RecyclerView.ViewHolder(v) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CatalogedGift gift = gifts.get(position);
        GiftItemView v = (GiftItemView) holder.itemView;
        // Selection is matched by gift id, not object identity, so any list entry with the
        // selected gift's id is drawn as selected.
        v.bind(gift, presenter.getSelectedGift() != null && presenter.getSelectedGift().gift.id == gift.gift.id);
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getItemCount() {
        return gifts.size();
    }

    public List<CatalogedGift> getGifts() {
        return gifts;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void setItemSelected(int pos, boolean selected) {
        // Looks up the holder currently shown at pos and animates its selected state; the
        // presenter passes only positions from the visible range.
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(pos);
        GiftItemView v = (GiftItemView) holder.itemView;
        v.setSelected(selected, true);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
