/*
 * Shows the sticker packs of one store catalog section in a RecyclerView: a spaced two-column grid
 * on tablets, a single list with dividers otherwise. The owner supplies items through setCatalog
 * and updateCatalog and the top padding through setTopPadding. While the list scrolls, the
 * fragment reports the first child's offset to its target StickerStoreFragment. Tapping a pack
 * that is not purchased fetches it again by id and starts the purchase through PurchasesManager,
 * whose results arrive through the ScreenRegistry handler. A receiver, registered from onStart to
 * onStop, patches updated packs into the list and asks the target fragment to reload.
 */
package sova.x.fragments.stickers;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.vk.core.util.Screen;
import com.vk.dto.stickers.StickerStockItem;
import com.vk.navigation.ActivityResultHandler;
import com.vk.navigation.ScreenRegistry;

import me.brasavel.appkit.utils.Dimens;
import me.brasavel.appkit.views.UsableRecyclerView;

import sova.api.ApiCallback2;
import sova.api.store.StickerStockItemRequest;
import sova.api.store.StockItemsRequest;
import sova.api.store.StoreGetCatalog;
import sova.x.data.PurchasesManager;
import sova.ui.holder.BaseHolder;
import sova.x.ui.recyclerview.GridSpacingDecoration;
import sova.x.ui.recyclerview.ItemFlagsProvider;
import sova.x.ui.recyclerview.RecyclerDecoration;
import sova.x.ui.recyclerview.SpanLayoutManager;

public class StoreTabFragment extends Fragment implements ActivityResultHandler {

    /**
     * Top padding applied to the list and subtracted when scrollOffset is computed.
     */
    private int topPadding;
    /**
     * Last offset of the first visible child relative to the padding, read back through
     * getScrollOffset.
     */
    private int scrollOffset;
    private PurchasesManager<StickerStockItem> purchasesManager;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    /**
     * catalog supplies the items and title shown; catalogSection is only passed to each new
     * StickerItemHolder.
     */
    private StoreGetCatalog.CatalogSection catalog;
    private StoreGetCatalog.CatalogSection catalogSection;

    /**
     * Click handler shared by all item holders; the tapped view's tag must be the StickerStockItem
     * that the view shows.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Blocks repeat taps on the same view for 300 ms.
            v.setEnabled(false);
            v.postDelayed(new Runnable() {
                @Override
                public void run() {
                    v.setEnabled(true);
                }
            }, 300);
            StickerStockItem item = (StickerStockItem) v.getTag();
            // Purchased packs are ignored. For any other pack, a fresh copy is fetched and given
            // the referrer "store" before the purchase starts, with no listener.
            if (!item.isPurchased()) {
                new StickerStockItemRequest(item.id)
                        .setCallback(new ApiCallback2(v.getContext()) {
                            @Override
                            public void onSuccess(Object result) {
                                StickerStockItem stickerStockItem = (StickerStockItem) result;
                                stickerStockItem.setReferrer("store");
                                purchasesManager.purchase(stickerStockItem, null);
                            }
                        })
                        .wrapProgress(v.getContext())
                        .exec();
            }
        }
    };

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "sova.x.STICKERS_UPDATED":
                    StickerStockItem item = intent.getParcelableExtra("item");
                    // Update broadcasts that arrive before a catalog with items is set are
                    // dropped.
                    if (catalog == null || catalog.items == null) {
                        return;
                    }
                    // Finds the broadcast item in the list by equals, swaps it in place and
                    // redraws the whole list; items not in this section are ignored.
                    int index = catalog.items.indexOf(item);
                    if (index >= 0) {
                        catalog.items.set(index, item);
                        if (recyclerView != null && recyclerView.getAdapter() != null) {
                            recyclerView.getAdapter().notifyDataSetChanged();
                        }
                    }
                    break;
                case "sova.x.STICKERS_RELOADED":
                    // The cast requires the target fragment to be a StickerStoreFragment. startLoading is
                    // called only when its loaded is true.
                    StickerStoreFragment fragment = (StickerStoreFragment) getTargetFragment();
                    if (fragment.isLoaded()) {
                        fragment.startLoading();
                    }
                    break;
            }
        }
    };

    /**
     * Keeps the padding for a later onCreateView and applies it at once to a live list; the
     * one-pixel scrollBy can then make the scroll listener report a fresh header offset.
     */
    public final void setTopPadding(int topPadding) {
        this.topPadding = topPadding;
        if (recyclerView != null) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(), topPadding, recyclerView.getPaddingRight(), 0);
            recyclerView.scrollBy(0, 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager and the ScreenRegistry registration that feeds it results are both set up on
        // creation, and onDetach undoes the registration.
        purchasesManager = new PurchasesManager<>(this);
        ((ScreenRegistry) getActivity()).addActivityResultHandler(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Tablets get two columns; every other screen gets a single list.
        final boolean twoColumns = Screen.isTablet(inflater.getContext());
        recyclerView = new UsableRecyclerView(getActivity());
        recyclerView.setLayoutManager(twoColumns ? new GridLayoutManager(getActivity(), 2) : new LinearLayoutManager(getActivity()));
        recyclerView.setClipToPadding(false);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                View child0 = recyclerView.getChildAt(0);
                if (child0 != null) {
                    // Example: with topPadding 100 and the first child's top at 60, scrollOffset
                    // is -40. The cast needs the target fragment to be a StickerStoreFragment.
                    scrollOffset = child0.getTop() - topPadding;
                    ((StickerStoreFragment) getTargetFragment()).setHeaderOffset(StoreTabFragment.this, scrollOffset);
                }
            }
        });


        StickerGridAdapter stickerGridAdapter = new StickerGridAdapter();
        if (twoColumns) {
            recyclerView.addItemDecoration(new GridSpacingDecoration().configure(2, Dimens.dp(12)));
            // Besides the 2-column 12dp grid spacing, a SpanLayoutManager is added as an item
            // decoration with 13dp spacing and no edge spacing.
            SpanLayoutManager spanLayoutManager = new SpanLayoutManager(stickerGridAdapter, false);
            // Inside this branch twoColumns is true, so both sides always get 24dp.
            int horizontalPadding = twoColumns ? Dimens.dp(24) : 0;
            recyclerView.setPadding(horizontalPadding, topPadding, horizontalPadding, 0);
            spanLayoutManager.setSpacing(Dimens.dp(13));
            spanLayoutManager.setIncludeEdge(false);
            spanLayoutManager.setOffset(0);
            recyclerView.addItemDecoration(spanLayoutManager);
        } else {
            recyclerView .addItemDecoration(
                    new RecyclerDecoration(null, Math.max(1, Dimens.dp(0.5f)), 0x1E000000, 0).setPaddings(Dimens.dp(88), 0));
            recyclerView.setPadding(0, topPadding, 0, 0);
        }
        recyclerView.setAdapter(stickerGridAdapter);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Dimens.dp(40), Dimens.dp(40), Gravity.CENTER_HORIZONTAL);
        progressBar = new ProgressBar(getActivity());
        progressBar.setLayoutParams(params);
        // Places the spinner 16dp below the top padding.
        progressBar.setY(topPadding + Dimens.dp(16));

        FrameLayout frameLayout = new FrameLayout(getActivity());
        // The spinner stays visible until a catalog with items is known; setCatalog or
        // updateCatalog hides it later.
        if (catalog == null || catalog.items.isEmpty()) {
            // show loading progress
        } else {
            progressBar.setVisibility(View.GONE);
        }
        frameLayout.addView(progressBar);
        frameLayout.addView(recyclerView);
        return frameLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        IntentFilter is = new IntentFilter();
        is.addAction("sova.x.STICKERS_UPDATED");
        is.addAction("sova.x.STICKERS_RELOADED");
        // Only senders holding sova.x.permission.ACCESS_DATA reach the receiver; onStop
        // unregisters it.
        getActivity().registerReceiver(broadcastReceiver, is, "sova.x.permission.ACCESS_DATA", null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (purchasesManager != null) {
            purchasesManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        getActivity().unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onDetach() {
        ((ScreenRegistry)getActivity()).removeActivityResultHandler(this);
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The base state is saved only for a non-null bundle.
        if (outState != null) {
            super.onSaveInstanceState(outState);
        }
    }

    /**
     * Chainable. It hides the spinner for a non-empty section only once the view exists; before
     * that, onCreateView checks the catalog itself.
     */
    final StoreTabFragment setCatalog(StoreGetCatalog.CatalogSection catalog) {
        this.catalog = catalog;
        if (!this.catalog.items.isEmpty() && progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        return this;
    }

    final StoreTabFragment setCatalogSection(StoreGetCatalog.CatalogSection catalogSection) {
        this.catalogSection = catalogSection;
        return this;
    }

    /**
     * Replaces the catalog only when the new section has the same name as the current one, then
     * hides the spinner and redraws. this.catalog and recyclerView are used without null checks,
     * so setCatalog and onCreateView must have run first.
     */
    public final void updateCatalog(StoreGetCatalog.CatalogSection catalog) {
        if (this.catalog.name.equals(catalog.name)) {
            this.catalog = catalog;
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    final int getScrollOffset() {
        return scrollOffset;
    }

    /**
     * Each row is a StickerItemHolder bound to the item at its index. Every row reports full span,
     * a span size of 1 and the catalog title as its section title.
     */
    private final class StickerGridAdapter extends UsableRecyclerView.Adapter implements RecyclerDecoration.SectionProvider, ItemFlagsProvider {
        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new StickerItemHolder(viewGroup, itemClickListener, catalogSection);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
            ((BaseHolder) viewHolder).setItem(catalog.items.get(index));
        }

        @Override
        public final int getItemCount() {
            // The list has zero rows until a catalog is set.
            return catalog == null ? 0 : catalog.items.size();
        }

        @Override
        public final String getSectionTitle(int index, int pos) {
            return catalog.title;
        }

        @Override
        public final int getSectionType(int i) {
            return 31;
        }

        @Override
        public final boolean isFullSpan(int index) {
            return true;
        }

        @Override
        public final int getSpanSize(int index) {
            return 1;
        }
    }
}
