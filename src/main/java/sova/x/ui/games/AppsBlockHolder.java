/*
 * Shows a titled horizontal strip of app cards bound from an AppsBlockItem, whose AppsAdapter
 * supplies the cards. bind() puts the item's adapter on the recycler and records this holder in
 * it. A scroll listener reports to the item's listener when the strip nears its end. Tapping the
 * title row or the show-all button opens GamesListFragment for the item's catalog, and tapping a
 * card opens GameCardActivity with the adapter's whole app list and that card's index. Card widths
 * arrive through setItemWidth and reach each card when it is bound.
 */
package sova.x.ui.games;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.imageloader.view.VKImageView;
import com.vk.navigation.FragmentLauncher;

import java.util.ArrayList;

import me.brasavel.appkit.views.UsableRecyclerView;

import sova.x.GameCardActivity;
import sova.x.R;
import sova.x.data.ApiApplication;
import sova.x.data.CatalogInfo;
import sova.x.fragments.GamesListFragment;
import sova.ui.holder.BaseHolder;
import sova.ui.widget.HorizontalRecyclerView;

public final class AppsBlockHolder extends BaseHolder implements View.OnClickListener {

    /**
     * Passed as the last argument to GamesListFragment.createArgs when the list screen is opened
     * from onClick.
     */
    private final String catalogRef;

    private RecyclerView recycler;

    private TextView title;

    private View showAllButton;

    public AppsBlockHolder(@NonNull Context context, @NonNull String catalogRef) {
        super(R.layout.apps_horizontal_block, context);
        this.catalogRef = catalogRef;

        title = (TextView) findView(R.id.block_title);

        // Kept in a final local so the scroll listener below can read child, item and
        // first-visible positions from it.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        recycler = (RecyclerView) findView(R.id.recycle);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(layoutManager);

        itemView.setBackgroundColor(0xFFEBEDF0);

        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                /**
                 * Called when the scroll position of the recyclerview changes.
                 */
                final int visibleItemCount = layoutManager.getChildCount();
                final int totalItemCount = layoutManager.getItemCount();
                final int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                // With 10 items, 4 visible and the first visible at position 3, 4 + 3 = 7 >= 10 -
                // 3, so the listener is called. It is called again on every later scroll event
                // while this holds, because nothing here records an earlier call. With fewer than
                // four items the right side is 0 or less, so any scroll meets it.
                if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount - 3) {
                    // Guarded because getItem() may return null; the casts expect the bound item
                    // to be an AppsBlockItem.
                    if (getItem() != null) {
                        // Within three items of the end
                        ((AppsBlockItem) getItem()).listener.onAppSelected(((AppsBlockItem) getItem()).count);
                    }
                }
            }
        });

        showAllButton = findView(R.id.block_button);
        // The show-all button and the title row both use this holder's onClick, which does not
        // check the view id, so they act the same.
        showAllButton.setOnClickListener(AppsBlockHolder.this);

        findView(R.id.block_title_layout).setOnClickListener(this);
    }

    @Override
    public final void bind(Object item) {
        final AppsBlockItem i = (AppsBlockItem) item;
        // The adapter keeps a reference to the holder now showing it; binding the same item to
        // another holder replaces that reference.
        i.adapter.holder = this;
        recycler.setAdapter(i.adapter);
        final int commonTitle = i.titleRes;
        title.setText(commonTitle);
        // The button is shown only for more than three apps: 3 apps hide it and 4 show it.
        showAllButton.setVisibility(i.adapter.getItemCount() > 3 ? View.VISIBLE : View.GONE);
    }

    /**
     * Receives the bound item's count from the scroll listener when the strip is within three
     * items of its end.
     */
    public interface AppsBlockListener {

        void onAppSelected(int i);
    }

    /**
     * Serves one AppViewHolder per ApiApplication in apps2, and takes the column width from a
     * HorizontalRecyclerView to pass to each card on bind.
     */
    public final static class AppsAdapter extends UsableRecyclerView.Adapter implements HorizontalRecyclerView.ColumnCountListener {

        @NonNull
        private final String sectionRef2;

        private BaseHolder holder;
        private ArrayList<ApiApplication> apps2 = new ArrayList<>();
        private int itemWidth2;
        private final boolean showBadge;

        @Override
        public final void setItemWidth(int width) {
            // Only stored here; a card takes the new width the next time it is bound.
            itemWidth2 = width;
        }

        public AppsAdapter(@NonNull String sectionRef, final boolean showBadge) {
            super();
            sectionRef2 = sectionRef;
            this.showBadge = showBadge;
        }

        /**
         * Zeroes badgeCount for every app with this id, then rebinds all cards so
         * onBindViewHolder's check of 0 or less hides those badges.
         */
        public final void clearBadge(int id) {
            for (ApiApplication ap : apps2) {
                if (ap.id == id) {
                    ap.badgeCount = 0;
                }
            }
            notifyDataSetChanged();
        }

        public final void setApps(ArrayList<ApiApplication> apps) {
            // Keeps the caller's list object itself, so the cards and GameCardActivity see the
            // same list. It must not be null, because getItemCount calls size() on it.
            apps2 = apps;
            notifyDataSetChanged();
        }

        @Override
        public final int getItemCount() {
            return apps2.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new AppViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.apps_app_card, viewGroup, false));
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
            AppViewHolder appViewHolder = (AppViewHolder) holder;
            appViewHolder.setItemWidth(itemWidth2);
            appViewHolder.app = apps2.get(i);
            appViewHolder.nameText.setText(appViewHolder.app.title);
            appViewHolder.badgeText.setText(String.valueOf(appViewHolder.app.badgeCount));
            // The badge is visible only when showBadge is set and badgeCount is positive.
            appViewHolder.badgeText.setVisibility(appViewHolder.app.badgeCount <= 0 || !showBadge ? View.GONE : View.VISIBLE);
            // Uses the icon size whose width is closest to 112 dp converted to pixels.
            appViewHolder.image.load(appViewHolder.app.icon.findClosestByWidth(me.brasavel.appkit.utils.Dimens.dp(112.0f)).getUrl());
            // Each card gets the adapter's whole list and section ref, so its click can open the
            // list at its own position.
            appViewHolder.apps = apps2;
            appViewHolder.sectionRef = sectionRef2;
        }

        public static final class AppViewHolder extends UsableRecyclerView.ViewHolder implements View.OnClickListener, HorizontalRecyclerView.ColumnCountListener {

            public ApiApplication app;
            public TextView nameText;
            public TextView badgeText;
            public VKImageView image;
            public ArrayList<ApiApplication> apps;
            public String sectionRef;
            public int itemWidth;

            public AppViewHolder(View view) {
                super(view);
                itemView.setOnClickListener(this);
                nameText = (TextView) view.findViewById(R.id.app_name);
                image = (VKImageView) view.findViewById(R.id.app_image);
                image.setAspectRatio(1.0f);
                badgeText = (TextView) view.findViewById(R.id.app_badge);
                // itemWidth is still 0 at this point, so this call changes nothing; the real width
                // comes from onBindViewHolder.
                setItemWidth(itemWidth);
            }

            @Override
            public final void setItemWidth(int i) {
                // Repeated values are skipped. A width of 0 or less is recorded but leaves the
                // layout params alone, so the layout's own width remains.
                if (itemWidth != i) {
                    itemWidth = i;
                    if (i > 0) {
                        itemView.getLayoutParams().width = itemWidth;
                        itemView.setMinimumWidth(itemWidth);
                        itemView.forceLayout();
                    }
                }
            }

            @Override
            public final void onClick(View v) {
                // indexOf returns the position of the first entry equal to this app, which is
                // passed along with the list.
                GameCardActivity.openFromList(v.getContext(), sectionRef, "catalog", apps, apps.indexOf(app));
            }
        }
    }

    public final static class AppsBlockItem {
        public final int titleRes;
        public final int count;
        public final AppsBlockListener listener;
        /**
         * Built and filled in the constructor, so each item owns one adapter that outlives any
         * single holder.
         */
        public final AppsAdapter adapter;
        public final CatalogInfo catalog;

        public AppsBlockItem(int t, int c, @NonNull AppsBlockListener listener, @NonNull ArrayList<ApiApplication> apps, @NonNull CatalogInfo catalog, @NonNull String sectionRef, boolean showBadge) {
            titleRes = R.string.installed_games_title;
            count = 1;
            this.listener = listener;
            adapter = new AppsAdapter(sectionRef, true);
            adapter.setApps(apps);
            this.catalog = catalog;
        }
    }

    @Override
    public final void onClick(View v) {
        // Does nothing when no item is bound; otherwise passes the item's catalog and title
        // resource along with this holder's catalogRef.
        if (getItem() != null) {
            FragmentLauncher.start(GamesListFragment.class, GamesListFragment.createArgs(((AppsBlockItem) getItem()).catalog, ((AppsBlockItem) getItem()).titleRes, catalogRef), itemView.getContext());
        }
    }
}
