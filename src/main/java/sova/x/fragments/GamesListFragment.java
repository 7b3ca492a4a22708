/*
 * Shows one catalog list that grows as the user scrolls. AppCatalogLoader, built in doLoadData
 * from the "catalog" argument, fetches pages and passes its results to onAppsLoaded, which
 * replaces the adapter's contents. A scroll listener asks the loader for more once the last
 * visible row comes within three rows of the end. The row holders read the same list back through
 * getApps.
 */
package sova.x.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.appkit.views.UsableRecyclerView;
import sova.x.api.apps.AppCatalogLoader;
import sova.x.data.ApiApplication;
import sova.x.data.CatalogInfo;
import sova.x.ui.games.AppItemHolder;

/**
 * All games of one catalog list ("catalog": a genre, or the user's own games), page by page as the list scrolls;
 * a tapped row opens the game's card. "ref" names the screen it was opened from.
 */
public class GamesListFragment extends LoaderFragment implements AppItemHolder.AppListSource {

    /**
     * Shared by the adapter and by the holders through getApps.
     */
    private final ArrayList<ApiApplication> apps = new ArrayList<>();
    /**
     * Null until doLoadData runs, which the scroll listener checks.
     */
    private AppCatalogLoader loader;
    private final UsableRecyclerView.Adapter<AppItemHolder> adapter = new UsableRecyclerView.Adapter<AppItemHolder>() {
        @Override
        public AppItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Without a "ref" argument, holders get "catalog".
            return new AppItemHolder(GamesListFragment.this, parent.getContext(), getArguments().getString("ref", "catalog"));
        }

        @Override
        public void onBindViewHolder(AppItemHolder holder, int position) {
            holder.setItem(apps.get(position));
        }

        @Override
        public int getItemCount() {
            return apps.size();
        }
    };

    public static Bundle createArgs(CatalogInfo catalog, int titleRes, String ref) {
        Bundle args = new Bundle();
        args.putParcelable("catalog", catalog);
        args.putInt("title", titleRes);
        args.putString("ref", ref);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CatalogInfo catalog = getArguments().getParcelable("catalog");
        // A genre's catalog uses its own title; otherwise, as for the user's games, the "title"
        // string resource is used.
        setTitle(catalog != null && catalog.genre != null ? catalog.title : getString(getArguments().getInt("title")));
        startLoading();
    }

    @Override
    public ArrayList<ApiApplication> getApps() {
        return apps;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UsableRecyclerView list = new UsableRecyclerView(inflater.getContext());
        final LinearLayoutManager layout = new LinearLayoutManager(inflater.getContext());
        list.setLayoutManager(layout);
        list.setAdapter(adapter);
        list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With 20 apps loaded, the last visible position 17 meets 20 - 3 and asks for
                // more; every scroll event past that point calls loadMore again.
                if (loader != null && layout.findLastVisibleItemPosition() >= apps.size() - 3) {
                    loader.loadMore();
                }
            }
        });
        return list;
    }

    @Override
    protected void doLoadData() {
        loader = new AppCatalogLoader(new ArrayList<ApiApplication>(), (CatalogInfo) getArguments().getParcelable("catalog"), true) {
            @Override
            public void onAppsLoaded(ArrayList<ApiApplication> res, boolean hasMore) {
                // apps is replaced by res on each call rather than appended to, so res must hold
                // every app the list should show.
                apps.clear();
                apps.addAll(res);
                adapter.notifyDataSetChanged();
                // Called on every page, not only the first.
                dataLoaded();
            }
        };
    }
}
