/*
 * Shows one market item in a RecyclerView whose rows are built after three requests finish in a
 * chain: market.getById, then market.getAlbumById for the item's albums (skipped when it lists
 * none), then LikesGetList. Each step stores its request in the request field, so onDestroy can
 * cancel the one in flight. An error in any step ends the chain with onError. Rows are pairs of a
 * view type and the object its holder binds; show fills them and refreshes the adapter. On a
 * tablet, a single header row replaces the gallery, name and write rows.
 */
package sova.x.fragments.market;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vk.core.util.Screen;
import com.vk.navigation.FragmentLauncher;
import com.vk.profile.base.BaseProfileFragment;
import com.vk.sharing.attachment.AttachmentInfoFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import me.brasavel.appkit.fragments.LoaderFragment;
import me.brasavel.appkit.views.UsableRecyclerView;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.app.fragments.messages.chat.ChatFragment;
import sova.x.R;
import sova.x.UserProfile;
import sova.x.api.wall.LikesGetList;
import sova.x.data.Good;
import sova.x.data.GoodAlbum;
import sova.x.data.LikeInfo;
import sova.x.data.VKList;
import sova.x.ui.holder.market.GoodAlbumHolder;
import sova.x.ui.holder.market.GoodCategoryHolder;
import sova.x.ui.holder.market.GoodGalleryHolder;
import sova.x.ui.holder.market.GoodHeaderHolder;
import sova.x.ui.holder.market.GoodLikesHolder;
import sova.x.ui.holder.market.GoodNameHolder;
import sova.x.ui.holder.market.GoodWriteButtonHolder;
import sova.ui.holder.BaseHolder;

/**
 * A market item (market.getById of "owner_id"_"id"), listed on the first commit's rows: its photos, title and price
 * (on a tablet the header holds these and the seller), the write button (a chat with the seller), the likes row
 * (likes of the friends: likes.getList), the description, the seller, and the albums the item is in
 * (market.getAlbumById), each opening its goods.
 */
public class GoodFragment extends LoaderFragment {

    /** The write button's action, with the item it acts on (null until loaded). */
    public interface ActionListener extends View.OnClickListener {
        /**
         * Lets a holder read the item the button acts on; it returns null until the first request
         * has parsed the item.
         */
        Good getGood();
    }

    /**
     * These view types are stored as the first element of each row; DESCRIPTION has no case of its
     * own and takes the default branch.
     */
    private static final int GALLERY = 0, NAME = 1, WRITE = 2, LIKES = 3, DESCRIPTION = 4, SELLER = 5, ALBUM = 6, HEADER = 7;

    /**
     * Each entry is {viewType, item}: the adapter reads element 0 for the type and binds element
     * 1. Only show fills it.
     */
    private final List<Object[]> rows = new ArrayList<>();
    private UsableRecyclerView list;
    /**
     * The request currently running; it is set to null once the likes step finishes or any step
     * fails.
     */
    private ApiRequest2 request;
    private Good good;
    /**
     * The seller's name and photo come from the first group in the getById response; both are null
     * when there is none.
     */
    private String sellerName;
    private String sellerPhoto;

    /**
     * Opens a chat with the item's owner, prefilled with the item's link; a tap before loading
     * finishes does nothing.
     */
    private final ActionListener writeListener = new ActionListener() {
        @Override
        public Good getGood() {
            return good;
        }

        @Override
        public void onClick(View v) {
            if (good != null) {
                new ChatFragment.Builder().withPeerId(good.ownerId)
                        .withText(AttachmentInfoFactory.fromGood(good).getString("link")).startNow(v.getContext());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.good);
        // Loading starts in onCreate, so the chain may already be running when the list view is
        // built.
        startLoading();
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        list = new UsableRecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        list.setAdapter(new UsableRecyclerView.Adapter<BaseHolder>() {
            @Override
            public int getItemCount() {
                return rows.size();
            }

            @Override
            public int getItemViewType(int position) {
                // The type was stored boxed as an Integer in the row and is unboxed here.
                return (Integer) rows.get(position)[0];
            }

            @Override
            public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                switch (viewType) {
                    case GALLERY:
                        return new GoodGalleryHolder(parent);
                    case NAME:
                        return new GoodNameHolder(parent);
                    case WRITE:
                        return new GoodWriteButtonHolder(parent, false);
                    case LIKES:
                        return new GoodLikesHolder(parent);
                    case SELLER:
                        return new GoodCategoryHolder(parent);
                    case ALBUM:
                        return new GoodAlbumHolder(parent);
                    case HEADER:
                        return new GoodHeaderHolder(parent, false);
                    default:
                        // Any type not listed above, which means DESCRIPTION, gets the plain text
                        // holder.
                        return new DescriptionHolder(parent);
                }
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onBindViewHolder(BaseHolder holder, int position) {
                // Binds the row's second element; its class must match the holder chosen for that
                // row's type, which is why the warning is suppressed.
                holder.setItem(rows.get(position)[1]);
            }
        });
        return list;
    }

    @Override
    protected void doLoadData() {
        final Bundle args = getArguments();
        // item_ids is owner and id joined by an underscore; for example, owner -1 and id 7 give
        // "-1_7". The response's groups array is read below for the seller.
        request = new ApiRequest2<JSONObject>("market.getById")
                .param("item_ids", args.getInt("owner_id") + "_" + args.getInt("id"))
                .param("extended", 1)
                .setCallback(new ResultListener<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result) {
                        JSONObject r = result.optJSONObject("response");
                        JSONArray items = r != null ? r.optJSONArray("items") : null;
                        JSONObject item = items != null ? items.optJSONObject(0) : null;
                        // A missing response, an empty items array or a null first item all end in
                        // the generic error.
                        if (item == null) {
                            // The field is cleared before reporting, so onDestroy won't cancel a
                            // finished call.
                            request = null;
                            GoodFragment.this.onError(getString(R.string.error));
                            return;
                        }
                        try {
                            good = new Good(item);
                        } catch (Exception e) {
                            request = null;
                            GoodFragment.this.onError(getString(R.string.error));
                            return;
                        }
                        // The seller is the first group; a missing name reads as an empty string,
                        // and a missing photo_100 reads as null.
                        JSONArray groups = r.optJSONArray("groups");
                        JSONObject seller = groups != null ? groups.optJSONObject(0) : null;
                        sellerName = seller != null ? seller.optString("name") : null;
                        sellerPhoto = seller != null ? seller.optString("photo_100", null) : null;
                        // Next step; a missing albums_ids array goes straight to the likes step.
                        loadAlbums(item.optJSONArray("albums_ids"));
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        request = null;
                        GoodFragment.this.onError(error);
                    }
                }).exec();
    }

    /** The albums the item is in, then the friends who like it. */
    private void loadAlbums(JSONArray albumIds) {
        final List<GoodAlbum> albums = new ArrayList<>();
        // A null or empty id list skips the album request and goes on to likes with an empty list.
        if (albumIds == null || albumIds.length() == 0) {
            loadLikes(albums);
            return;
        }
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < albumIds.length(); i++) {
            // The ids are joined with commas; for example, [3, 8] gives "3,8".
            ids.append(i > 0 ? "," : "").append(albumIds.optInt(i));
        }
        request = new ApiRequest2<JSONObject>("market.getAlbumById")
                .param("owner_id", good.ownerId)
                .param("album_ids", ids.toString())
                .setCallback(new ResultListener<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result) {
                        try {
                            // If parsing fails, nothing is added, and the item is shown without
                            // albums.
                            albums.addAll(new VKList<GoodAlbum>(result.getJSONObject("response"), GoodAlbum.JSON_CREATOR));
                        } catch (Exception e) {
                            // an item shows without its albums when they can't be read
                        }
                        loadLikes(albums);
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        // An API error here stops the whole screen, unlike a parse failure, which
                        // only drops the albums.
                        request = null;
                        GoodFragment.this.onError(error);
                    }
                }).exec();
    }

    private void loadLikes(final List<GoodAlbum> albums) {
        request = new LikesGetList(LikesGetList.Type.MARKET, null, good.ownerId, good.id, 0, 10, true, "likes")
                .setCallback(new ResultListener<VKList<UserProfile>>() {
                    @Override
                    public void onResult(VKList<UserProfile> result) {
                        request = null;
                        // The item's list is cleared and then filled with one LikeInfo per person
                        // returned; it lives on good, which the likes row binds.
                        good.repostsCount.clear();
                        for (int i = 0; result != null && i < result.size(); i++) {
                            good.repostsCount.add(new LikeInfo(result.get(i)));
                        }
                        // The rows are built before dataLoaded, so the list is already filled when
                        // loading is marked finished.
                        show(albums);
                        dataLoaded();
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        request = null;
                        GoodFragment.this.onError(error);
                    }
                }).exec();
    }

    private void show(List<GoodAlbum> albums) {
        rows.clear();
        if (Screen.isTablet(getActivity())) {
            // The owner id is copied into a final local for the seller click listener.
            final int ownerId = good.ownerId;
            rows.add(new Object[]{HEADER, new GoodHeaderHolder.HeaderData(good, good.description, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new BaseProfileFragment.ProfileArgs(ownerId).go(v.getContext());
                }
            }, sellerName, sellerPhoto, writeListener)});
        } else {
            rows.add(new Object[]{GALLERY, good.photos});
            rows.add(new Object[]{NAME, good});
            rows.add(new Object[]{WRITE, writeListener});
        }
        rows.add(new Object[]{LIKES, good});
        // The description row is added only for a non-empty description; on a tablet the header
        // also gets it.
        if (good.description != null && !good.description.isEmpty()) {
            rows.add(new Object[]{DESCRIPTION, good.description});
        }
        // The seller row binds an array holding the item, the seller's name and photo, and the
        // owner id.
        rows.add(new Object[]{SELLER, new Object[]{good, sellerName, sellerPhoto, good.ownerId}});
        for (GoodAlbum album : albums) {
            rows.add(new Object[]{ALBUM, album});
        }
        // A full refresh, because every row is rebuilt each time.
        list.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Cancels only the step currently stored; the field is null once the chain has finished or
        // failed.
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    /** The item's description. */
    static final class DescriptionHolder extends BaseHolder<String> {
        /**
         * A bare TextView row with 16dp on the sides and bottom and half that, 8dp, on top.
         */
        DescriptionHolder(ViewGroup parent) {
            super(new TextView(parent.getContext()));
            int padding = Screen.dp(16);
            itemView.setPadding(padding, padding / 2, padding, padding);
            // Full width and wrapped height, so long descriptions grow the row.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        @Override
        public void bind(String item) {
            ((TextView) itemView).setText(item);
        }
    }

    /**
     * Launcher that stores the source name, "owner_id" and "id"; doLoadData reads the last two.
     */
    public static class Builder extends FragmentLauncher {

        /** Where the item was opened from. */
        public enum Source {
            link, market, wall
        }

        public Builder(Source source, int ownerId, int id) {
            super(GoodFragment.class);
            // The source is stored as the enum constant's name; for example, Source.wall becomes
            // "wall".
            args.putString("source", source.name());
            args.putInt("owner_id", ownerId);
            args.putInt("id", id);
        }
    }
}
