package sova.x.api.apps;

import org.json.JSONObject;

import java.util.ArrayList;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.data.ApiApplication;
import sova.x.data.CatalogInfo;
import sova.x.data.VKList;

/**
 * Pages through one list of the games catalog (apps.getCatalog: a genre's games, or the user's own games when the
 * catalog has no genre), starting after the apps already shown. Each page is added to the list, which goes to
 * onAppsLoaded with whether more remain. loadNow loads the first page at once; otherwise loadMore does.
 */
public abstract class AppCatalogLoader {
    public static final int PAGE = 20;

    private final ArrayList<ApiApplication> apps;
    private final CatalogInfo catalog;
    private boolean hasMore = true;
    private ApiRequest2 request;

    public AppCatalogLoader(ArrayList<ApiApplication> apps, CatalogInfo catalog, boolean loadNow) {
        this.apps = new ArrayList<>(apps);
        this.catalog = catalog;
        if (loadNow) {
            loadMore();
        }
    }

    public abstract void onAppsLoaded(ArrayList<ApiApplication> res, boolean hasMore);

    /** Asks for the next page, unless one is on its way or the list is complete. */
    public void loadMore() {
        if (request != null || !hasMore) {
            return;
        }
        request = request(catalog, apps.size(), PAGE).setCallback(new ResultListener<VKList<ApiApplication>>() {
            @Override
            public void onResult(VKList<ApiApplication> page) {
                request = null;
                apps.addAll(page);
                hasMore = page.size() > 0 && apps.size() < page.getTotal();
                onAppsLoaded(new ArrayList<>(apps), hasMore);
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                request = null;
            }
        }).exec();
    }

    /** A page of the catalog's games (apps.getCatalog: genre_id, or filter "installed"). */
    public static ApiRequest2<VKList<ApiApplication>> request(CatalogInfo catalog, int offset, int count) {
        ApiRequest2<VKList<ApiApplication>> r = new ApiRequest2<VKList<ApiApplication>>("apps.getCatalog") {
            @Override
            public Object parseResponse(JSONObject response) throws Exception {
                return new VKList<>(response.getJSONObject("response"), ApiApplication::new);
            }
        };
        if (catalog.genre != null) {
            r.param("genre_id", catalog.genre.id);
        } else {
            r.param("filter", "installed");
        }
        return r.param("offset", offset).param("count", count).param("extended", 1);
    }
}
