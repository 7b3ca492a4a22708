/*
 * Builds the games screen from three API requests run together and zipped into one Catalog, then
 * flattens that catalog into one list of mixed rows for a single RecyclerView. The adapter picks
 * each row's holder by the row's Java type, so the order in which show adds rows sets the screen's
 * layout: banners, the user's games block, up to two requests with a "show all" button, activity
 * entries, and last one row of tabs. A local broadcast removes a request from the stored catalog
 * and rebuilds every row. The receiver registered in onCreate and any pending load are both
 * released in onDestroy.
 */
package sova.x.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.api.apps.GetFromMenu;
import com.vk.dto.games.GameFeedEntry;
import com.vk.dto.games.GameGenre;
import com.vk.dto.games.GameRequest;
import com.vk.navigation.FragmentLauncher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function3;
import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.appkit.views.UsableRecyclerView;
import sova.api.ApiRequest2;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.api.apps.AppCatalogLoader;
import sova.x.api.apps.AppsGetRequests;
import sova.x.data.ApiApplication;
import sova.x.data.CatalogInfo;
import sova.x.data.HtmlGameLauncher;
import sova.x.data.VKList;
import sova.ui.holder.BaseHolder;
import sova.ui.widget.SubPagerOfList;
import sova.x.ui.drawables.RequestBgDrawable;
import sova.x.ui.games.AppBannersHolder;
import sova.x.ui.games.AppsBlockHolder;
import sova.x.ui.games.AppsTabsHolder;
import sova.x.ui.games.GameFeedItemHolder;
import sova.x.ui.games.GameRequestHolder2;
import sova.x.ui.games.ShowAllButtonHolder;

/**
 * The menu's games catalog: the banners of featured games, the user's games (apps.getFromMenu) with their request
 * badges, the newest game requests (apps.getRequests; all of them on GamesRequestFragment), the friends' activity in
 * games, and the genre tabs (the user's games and each genre's games, page by page), from execute.getGamesCatalog.
 * A game opens its card (GameCardActivity).
 */
public class GamesFragment extends LoaderFragment {
    private static final String REF = "games";
    /**
     * View types returned by getItemViewType; BANNERS is its fallback, not a checked type.
     */
    private static final int BANNERS = 0, INSTALLED = 1, REQUEST = 2, SHOW_ALL = 3, FEED = 4, TABS = 5;
    /** The requests shown in the catalog; the rest are behind "show all". */
    private static final int SHOWN_REQUESTS = 2;

    /**
     * Flat backing list of the adapter, rebuilt in full by show; each element is the model handed
     * to one holder.
     */
    private final ArrayList<Object> rows = new ArrayList<>();
    /**
     * The pending zip subscription; set back to null when it completes or fails, so onDestroy
     * disposes only a load still running.
     */
    private Disposable loading;
    /**
     * The catalog last shown, kept so the delete receiver can edit its requests and rebuild; null
     * until the first load succeeds.
     */
    private Catalog catalog;

    /** A request hidden or removed (HtmlGameLauncher's DELETE_REQUEST) leaves the catalog. */
    private final BroadcastReceiver deleteReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before the first successful load are ignored.
            if (catalog != null) {
                // List.remove(Object) matches by equals; when nothing matches, the list stays as
                // it was and show redraws the same rows.
                catalog.requests.remove(HtmlGameLauncher.getRequest(intent));
                show(catalog);
            }
        }
    };

    private final UsableRecyclerView.Adapter<BaseHolder> adapter = new UsableRecyclerView.Adapter<BaseHolder>() {
        @Override
        public int getItemViewType(int position) {
            // The banners row is the catalog's plain ArrayList, which none of these checks match,
            // so it reaches the BANNERS default.
            Object row = rows.get(position);
            if (row instanceof AppsBlockHolder.AppsBlockItem) return INSTALLED;
            if (row instanceof GameRequest) return REQUEST;
            if (row instanceof ShowAllButtonHolder.ShowAllButtonModel) return SHOW_ALL;
            if (row instanceof GameFeedEntry) return FEED;
            if (row instanceof SubPagerOfList.ArrayListWithIndex) return TABS;
            return BANNERS;
        }

        @Override
        public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BaseHolder holder = createHolder(parent, viewType);
            // rows inflated without their parent take the list's width
            holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return holder;
        }

        private BaseHolder createHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case INSTALLED:
                    return new AppsBlockHolder(parent.getContext(), REF);
                case REQUEST:
                    return new GameRequestHolder2(parent.getContext(), REF, new RequestBgDrawable(), 0);
                case SHOW_ALL:
                    return new ShowAllButtonHolder(parent.getContext());
                case FEED:
                    return new GameFeedItemHolder(parent, false).setSource(true, REF, "activity");
                case TABS:
                    return new AppsTabsHolder(parent, REF);
                default:
                    return new AppBannersHolder(parent.getContext(), REF);
            }
        }

        @Override
        public void onBindViewHolder(BaseHolder holder, int position) {
            // Each holder gets the raw row object, so the holder chosen for a view type must
            // accept the class that getItemViewType matched.
            holder.setItem(rows.get(position));
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.games);
        // Registered here and unregistered in onDestroy, so deletions are heard for the fragment's
        // whole life, also while its view is gone.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(deleteReceiver, new IntentFilter(HtmlGameLauncher.ACTION_DELETE_REQUEST));
        startLoading();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        UsableRecyclerView list = new UsableRecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    protected void doLoadData() {
        // zip emits only after all three requests answer; if any of them fails, the error consumer
        // runs and no partial catalog is shown.
        loading = Observable.zip(new GetFromMenu().toObservable(), new AppsGetRequests().toObservable(), new CatalogRequest().toObservable(),
                new Function3<List<? extends ApiApplication>, List<GameRequest>, Catalog, Catalog>() {
                    @Override
                    public Catalog apply(List<? extends ApiApplication> installed, List<GameRequest> requests, Catalog catalog) {
                        // Copied into new ArrayLists, which the delete receiver can then remove
                        // from without touching the lists the requests returned.
                        catalog.installed = new ArrayList<>(installed);
                        catalog.requests = new ArrayList<>(requests);
                        return catalog;
                    }
                }).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Catalog>() {
            @Override
            public void accept(Catalog catalog) {
                // Cleared before show so onDestroy does not dispose a subscription that has
                // already finished.
                loading = null;
                show(catalog);
                dataLoaded();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable error) {
                loading = null;
                onError(getString(R.string.err_text));
            }
        });
    }

    /**
     * Called after each load and after each deleted request; it rebuilds rows from nothing rather
     * than patching them.
     */
    private void show(Catalog catalog) {
        this.catalog = catalog;
        rows.clear();
        if (!catalog.banners.isEmpty()) {
            rows.add(catalog.banners);
        }
        if (!catalog.installed.isEmpty()) {
            rows.add(new AppsBlockHolder.AppsBlockItem(R.string.installed_games_title, 1, new AppsBlockHolder.AppsBlockListener() {
                @Override
                public void onAppSelected(int i) {
                }
            }, catalog.installed, new CatalogInfo(getString(R.string.games_downloaded)), REF, true));
        }
        if (!catalog.requests.isEmpty()) {
            // At most SHOWN_REQUESTS requests become rows: with 5 requests, rows get the first 2;
            // with 1, min gives 1 and only it is added.
            rows.addAll(catalog.requests.subList(0, Math.min(SHOWN_REQUESTS, catalog.requests.size())));
            final ArrayList<GameRequest> all = catalog.requests;
            // The button passes the whole list, the requests already shown included, to
            // GamesRequestFragment.
            rows.add(new ShowAllButtonHolder.ShowAllButtonModel(R.string.games_all_requests, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentLauncher.start(GamesRequestFragment.class, GamesRequestFragment.createArguments(all, REF), getActivity());
                }
            }));
        }
        // Each activity entry becomes its own row, after the requests and before the tabs.
        rows.addAll(catalog.activity);
        SubPagerOfList.ArrayListWithIndex<AppsTabsHolder.AppsTab> tabs = new SubPagerOfList.ArrayListWithIndex<>();
        // The first tab has a null genre and holds the user's own games; the genre tabs follow in
        // server order.
        tabs.add(new AppsTabsHolder.AppsTab(null, catalog.installed));
        for (int i = 0; i < catalog.genres.size(); i++) {
            // genres and genreApps are filled in pairs by parseResponse, so index i of one matches
            // index i of the other.
            tabs.add(new AppsTabsHolder.AppsTab(catalog.genres.get(i), catalog.genreApps.get(i)));
        }
        // Read before the add, so index equals the tabs row's own position: banners, installed, 2
        // requests, show-all and 3 activity entries give 8.
        tabs.index = rows.size();
        rows.add(tabs);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(deleteReceiver);
        if (loading != null) {
            loading.dispose();
        }
        super.onDestroy();
    }

    /** What the catalog shows besides the user's games and requests. */
    static final class Catalog {
        /**
         * The four final lists are filled by parseResponse; installed and requests stay null until
         * the zip sets them, so only a zipped Catalog can go to show.
         */
        final ArrayList<ApiApplication> banners = new ArrayList<>();
        final ArrayList<GameFeedEntry> activity = new ArrayList<>();
        final ArrayList<GameGenre> genres = new ArrayList<>();
        final ArrayList<ArrayList<ApiApplication>> genreApps = new ArrayList<>();
        ArrayList<ApiApplication> installed;
        ArrayList<GameRequest> requests;
    }

    /**
     * execute.getGamesCatalog: banners (featured apps), activity {items, profiles, apps} (the friends' events in games)
     * and genres [{id, name, apps: {count, items}}] with each genre's first page.
     */
    static final class CatalogRequest extends ApiRequest2<Catalog> {
        CatalogRequest() {
            super("execute.getGamesCatalog");
            param("fields", "photo_100,sex");
            // Each genre's first page is asked for with AppCatalogLoader.PAGE items.
            param("count", AppCatalogLoader.PAGE);
        }

        @Override
        public Object parseResponse(JSONObject response) throws Exception {
            // Only "response" is required here; getJSONObject throws without it, while each
            // section below gives an empty list when absent.
            JSONObject r = response.getJSONObject("response");
            Catalog catalog = new Catalog();
            JSONArray banners = r.optJSONArray("banners");
            for (int i = 0; banners != null && i < banners.length(); i++) {
                catalog.banners.add(new ApiApplication(banners.getJSONObject(i)));
            }
            JSONObject activity = r.optJSONObject("activity");
            if (activity != null) {
                // Users and apps are indexed by id so that each activity item can be built from
                // them.
                SparseArray<UserProfile> users = new SparseArray<>();
                JSONArray profiles = activity.optJSONArray("profiles");
                for (int i = 0; profiles != null && i < profiles.length(); i++) {
                    UserProfile p = new UserProfile(profiles.getJSONObject(i));
                    users.put(p.uid, p);
                }
                SparseArray<ApiApplication> apps = new SparseArray<>();
                JSONArray appList = activity.optJSONArray("apps");
                for (int i = 0; appList != null && i < appList.length(); i++) {
                    ApiApplication a = new ApiApplication(appList.getJSONObject(i));
                    apps.put(a.id, a);
                }
                JSONArray items = activity.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) {
                    GameFeedEntry entry = new GameFeedEntry(items.getJSONObject(i), users, apps);
                    // Entries left without a user or an app are dropped, so every activity row has
                    // both.
                    if (entry.user != null && entry.app != null) {
                        catalog.activity.add(entry);
                    }
                }
            }
            JSONArray genres = r.optJSONArray("genres");
            for (int i = 0; genres != null && i < genres.length(); i++) {
                JSONObject genre = genres.getJSONObject(i);
                catalog.genres.add(new GameGenre(genre));
                JSONObject apps = genre.optJSONObject("apps");
                // One list is added for every genre, empty when "apps" is missing, which keeps
                // genreApps aligned with genres as show expects.
                catalog.genreApps.add(apps != null ? new VKList<>(apps, ApiApplication::new) : new ArrayList<ApiApplication>());
            }
            return catalog;
        }
    }
}
