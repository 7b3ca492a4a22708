/*
 * Shows up to the first 100 goods of an owner in a two-column grid, either the whole market or one
 * album. onCreate sets the title and starts the loader, and the loader's doLoadData sends a single
 * GetGoodsRequest. Its callback replaces the shared goods list and refreshes the adapter that
 * onCreateContentView built over that list. The pending request is kept in a field so onDestroy
 * can cancel it, and both callbacks clear that field once the server answers.
 */
package sova.x.fragments.market;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.util.Screen;
import com.vk.navigation.FragmentLauncher;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.appkit.views.UsableRecyclerView;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.R;
import sova.x.api.market.GetGoodsRequest;
import sova.x.data.Good;
import sova.x.data.VKList;
import sova.x.ui.holder.market.GoodHolder;

/**
 * The goods of an owner's market (market.get), or of one of its albums: a grid of items; a tapped item opens it.
 */
public class MarketFragment extends LoaderFragment {

    /**
     * The adapter reads this list directly, so its contents are replaced in place and the list
     * itself is never reassigned.
     */
    private final List<Good> goods = new ArrayList<>();
    private UsableRecyclerView list;
    private ApiRequest2 request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If Builder.setTitle was never called, "title" is absent, getString gives null, and the
        // generic goods title is used instead.
        String title = getArguments().getString("title");
        if (title != null) {
            setTitle(title);
        } else {
            setTitle(R.string.goods);
        }
        startLoading();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new UsableRecyclerView(inflater.getContext());
        // The grid has two columns, and the 8dp padding on every side frames the whole grid.
        list.setLayoutManager(new GridLayoutManager(inflater.getContext(), 2));
        list.setPadding(Screen.dp(8), Screen.dp(8), Screen.dp(8), Screen.dp(8));
        list.setAdapter(new UsableRecyclerView.Adapter<GoodHolder>() {
            @Override
            public int getItemCount() {
                return goods.size();
            }

            @Override
            public GoodHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new GoodHolder(parent);
            }

            @Override
            public void onBindViewHolder(GoodHolder holder, int position) {
                holder.setItem(goods.get(position));
            }
        });
        return list;
    }

    @Override
    protected void doLoadData() {
        Bundle args = getArguments();
        // Bundle.getInt returns 0 for a missing key, so 0 means the whole market; an album id of 0
        // therefore cannot be requested.
        int albumId = args.getInt("album_id");
        // Both forms ask for offset 0 and count 100, and nothing requests later pages.
        GetGoodsRequest goodsRequest = albumId != 0 ? new GetGoodsRequest(args.getInt("owner_id"), 0, 100, albumId)
                : new GetGoodsRequest(args.getInt("owner_id"), 0, 100);
        request = goodsRequest.setCallback(new ResultListener<VKList<Good>>() {
            @Override
            public void onResult(VKList<Good> result) {
                // The field is cleared first so that onDestroy does not cancel a request that has
                // already answered.
                request = null;
                // A null result is reported as an error with the generic message, not shown as an
                // empty market.
                if (result == null) {
                    MarketFragment.this.onError(getString(R.string.error));
                    return;
                }
                goods.clear();
                goods.addAll(result);
                list.getAdapter().notifyDataSetChanged();
                dataLoaded();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                request = null;
                MarketFragment.this.onError(error);
            }
        }).exec();
    }

    @Override
    public void onDestroy() {
        // The field is null when nothing is pending, either before loading or after either
        // callback ran.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    /**
     * Fills the arguments read by onCreate and doLoadData: "owner_id" is always set, while
     * "album_id" and "title" are set only if their setters are called.
     */
    public static class Builder extends FragmentLauncher {

        public Builder(int ownerId) {
            super(MarketFragment.class);
            args.putInt("owner_id", ownerId);
        }

        public Builder setAlbumId(int albumId) {
            args.putInt("album_id", albumId);
            return this;
        }

        public Builder setTitle(String title) {
            args.putString("title", title);
            return this;
        }
    }
}
