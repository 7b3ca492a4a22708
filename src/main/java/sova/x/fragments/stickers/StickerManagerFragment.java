/*
 * Loads the user's purchased packs once the view exists and splits them into an active and an
 * inactive list. One adapter shows the two lists back to back: positions below active.size() are
 * active packs, and the rest are inactive. An ItemTouchHelper lets only active rows be dragged,
 * and only within the active part; when a drag ends, sendOrder reports the pack's new neighbours.
 * A row's button calls toggle, which moves the pack between the lists. Both store calls reload
 * StickerCache when they succeed.
 */
package sova.x.fragments.stickers;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vk.dto.stickers.StickerStockItem;
import com.vk.imageloader.view.VKImageView;
import com.vk.navigation.FragmentLauncher;
import com.vk.stickers.StickerCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.api.store.StockItemsRequest;
import sova.api.store.StoreActivateProductMethod;
import sova.api.store.StoreReorderProductsMethod;
import sova.x.Density;
import sova.x.R;

/**
 * The user's sticker packs: the active ones in keyboard order (drag a row to reorder), then the
 * removed ones. A row's button removes the pack from the keyboard or adds it back. Every change is
 * sent to the store and the keyboard's packs are reloaded.
 */
public class StickerManagerFragment extends Fragment {

	/**
	 * Opens this screen with the given ref, which is later passed to StockItemsRequest.
	 */
	public static void show(Context context, String ref) {
		Bundle args = new Bundle();
		args.putString("ref", ref);
		new FragmentLauncher(StickerManagerFragment.class, args).startNow(context);
	}

	/**
	 * The order of this list is the order shown on screen, and drags change it in place.
	 */
	private final List<StickerStockItem> active = new ArrayList<>();
	private final List<StickerStockItem> inactive = new ArrayList<>();
	private final PacksAdapter adapter = new PacksAdapter();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		RecyclerView list = new RecyclerView(inflater.getContext());
		list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
		list.setAdapter(adapter);
		// Drag directions are up and down and swipe directions are 0, so rows can be dragged but
		// never swiped.
		new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
			@Override
			public int getDragDirs(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
				// Inactive rows report no drag directions, so they cannot be picked up at all.
				return holder.getAdapterPosition() < active.size() ? super.getDragDirs(recyclerView, holder) : 0;
			}

			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
				int a = from.getAdapterPosition();
				int b = to.getAdapterPosition();
				// A target in the inactive part is refused, which keeps a drag inside the active
				// block.
				if (b >= active.size()) return false;
				// Each step swaps neighbours, so a drag from 0 to 2 swaps 0 and 1 and then 1 and
				// 2, and the other packs keep their order.
				Collections.swap(active, a, b);
				adapter.notifyItemMoved(a, b);
				return true;
			}

			@Override
			public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
				super.clearView(recyclerView, holder);
				// getAdapterPosition can be -1 (NO_POSITION), and the range check skips that case
				// along with non-active rows; a drop in place still sends the unchanged
				// neighbours.
				int pos = holder.getAdapterPosition();
				if (pos >= 0 && pos < active.size()) sendOrder(pos);
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder holder, int direction) {
			}
		}).attachToRecyclerView(list);
		return list;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle(R.string.stickers_my);
		String ref = getArguments() != null ? getArguments().getString("ref") : null;
		new StockItemsRequest("purchased", null, false, ref).setCallback(new ResultListener<Object>() {
			@Override
			public void onResult(Object result) {
				// Both lists are cleared before refilling, so a repeated load does not duplicate
				// packs.
				active.clear();
				inactive.clear();
				for (StickerStockItem pack : ((StockItemsRequest.StockItemsResponse) result).items) {
					(pack.isActive() ? active : inactive).add(pack);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void onError(ApiRequest2.ApiError error) {
			}
		}).exec();
	}

	/** Tells the store where the pack at pos now stands: before its next and after its previous neighbour. */
	private void sendOrder(int pos) {
		// -1 means there is no neighbour on that side. With active packs A, B and C and pos 1,
		// before is C's id and after is A's id.
		int before = pos + 1 < active.size() ? active.get(pos + 1).id : -1;
		int after = pos > 0 ? active.get(pos - 1).id : -1;
		new StoreReorderProductsMethod(active.get(pos).id, before, after).setCallback(reloadKeyboard()).exec();
	}

	private void toggle(StickerStockItem pack) {
		// remove returns true only if the pack was in the inactive list, and that result decides
		// the direction of the toggle.
		boolean activate = inactive.remove(pack);
		if (activate) {
			// An activated pack goes to the end of the active part, and a deactivated one to the
			// top of the inactive part.
			active.add(pack);
		} else {
			active.remove(pack);
			inactive.add(0, pack);
		}
		// The lists change before the store answers, and neither callback undoes that change.
		adapter.notifyDataSetChanged();
		new StoreActivateProductMethod(pack.id, activate).setCallback(reloadKeyboard()).exec();
	}

	/**
	 * Each call returns a new listener: success reloads the cached keyboard packs, and errors are
	 * ignored.
	 */
	private static ResultListener reloadKeyboard() {
		return new ResultListener<Object>() {
			@Override
			public void onResult(Object result) {
				StickerCache.getInstance().reload();
			}

			@Override
			public void onError(ApiRequest2.ApiError error) {
			}
		};
	}

	private StickerStockItem packAt(int position) {
		// Positions from active.size() onward index into the inactive list; with 3 active packs,
		// position 4 is inactive.get(1).
		return position < active.size() ? active.get(position) : inactive.get(position - active.size());
	}

	private final class PacksAdapter extends RecyclerView.Adapter<PackHolder> {
		@Override
		public PackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new PackHolder(parent.getContext());
		}

		@Override
		public void onBindViewHolder(PackHolder holder, int position) {
			// The button text depends on which part of the list the position falls in.
			holder.bind(packAt(position), position < active.size());
		}

		@Override
		public int getItemCount() {
			return active.size() + inactive.size();
		}
	}

	private final class PackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		private final VKImageView cover;
		private final TextView title;
		private final TextView button;
		/**
		 * Set by bind, so a click toggles the pack this row was most recently bound to.
		 */
		private StickerStockItem pack;

		PackHolder(Context context) {
			super(new LinearLayout(context));
			LinearLayout row = (LinearLayout) itemView;
			row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Density.dp(64)));
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(Density.dp(16), 0, Density.dp(16), 0);
			cover = new VKImageView(context);
			row.addView(cover, new LinearLayout.LayoutParams(Density.dp(48), Density.dp(48)));
			title = new TextView(context);
			title.setPadding(Density.dp(12), 0, Density.dp(12), 0);
			// A width of 0 with weight 1 makes the title take all the space between the cover and
			// the button.
			row.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
			button = new TextView(context);
			button.setOnClickListener(this);
			row.addView(button);
		}

		void bind(StickerStockItem pack, boolean isActive) {
			this.pack = pack;
			cover.load(pack.getImageUrl());
			title.setText(pack.getTitle());
			button.setText(isActive ? R.string.stickers_deactivate : R.string.stickers_activate);
		}

		@Override
		public void onClick(View v) {
			toggle(pack);
		}
	}
}
