/*
 * Shows video owners as recommended cards in a RecyclerView, using one card view type for every
 * row. The presenter keeps the owner list returned by getOwners and edits it directly, then sends
 * the change notifications itself. Each card is given the presenter so that clicks on it reach it.
 */
package sova.x.live.views.recommended;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import sova.x.api.models.VideoOwner;
import sova.x.live.views.recommended.card.RecommendedCardView;

public final class OwnersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<VideoOwner> owners = new ArrayList<>();
    private RecommendedContract.RecommendedPresenter presenter;

    public OwnersAdapter(RecommendedContract.RecommendedPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecommendedCardView cardView = new RecommendedCardView(parent.getContext());
        cardView.setPresenter(presenter);

        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the card, and
        // the card is read back later through itemView.
        return new RecyclerView.ViewHolder(cardView) {};
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoOwner model = owners.get(position);
        RecommendedCardView cardView = (RecommendedCardView) holder.itemView;
        // The presenter is set on bind as well as on create, so a recycled card points at this
        // adapter's presenter.
        cardView.setPresenter(presenter);
        cardView.setModel(model);
    }

    @Override
    public int getItemCount() {
        return owners.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the backing list itself, not a copy, so callers that change it must notify the
     * adapter.
     */
    public List<VideoOwner> getOwners() {
        return owners;
    }

    /**
     * Replaces the list without sending any change notification.
     */
    public void setOwners(List<VideoOwner> owners) {
        this.owners = owners;
    }
}
