package sova.x.fragments;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.util.Screen;
import com.vk.dto.photo.Photo;
import com.vk.imageloader.view.VKImageView;

import java.util.ArrayList;

import org.json.JSONObject;

import me.brasavel.appkit.fragments.LoaderFragment;
import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.R;
import sova.x.auth.AuthSession;
import sova.x.data.VKList;

/**
 * The menu's photos screen: the signed-in user's photos (photos.getAll), newest first, in a grid
 * of three columns.
 */
public class PhotosFragment extends LoaderFragment {

    private final ArrayList<Photo> photos = new ArrayList<>();
    private final PhotosAdapter adapter = new PhotosAdapter();
    private ApiRequest2 request;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        g(R.string.photos);
        M();
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new GridLayoutManager(inflater.getContext(), 3));
        list.setAdapter(adapter);
        return list;
    }

    @Override
    protected void a() {
        request = new ApiRequest2<VKList<Photo>>("photos.getAll") {
            @Override
            public Object parse(JSONObject json) throws Exception {
                return new VKList<>(json.getJSONObject("response"), Photo.PARSER);
            }
        }.param("owner_id", AuthSession.getCurrent().getUid()).param("count", 200).param("photo_sizes", 1)
                .setCallback(new ResultListener<VKList<Photo>>() {
                    @Override
                    public void onResult(VKList<Photo> result) {
                        request = null;
                        photos.clear();
                        photos.addAll(result);
                        adapter.notifyDataSetChanged();
                        b();
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        request = null;
                        PhotosFragment.this.onError(error.message);
                    }
                }).exec();
    }

    @Override
    public void onDestroy() {
        if (request != null) {
            request.cancel();
        }
        super.onDestroy();
    }

    private final class PhotosAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            VKImageView image = new VKImageView(parent.getContext());
            int side = parent.getWidth() > 0 ? parent.getWidth() / 3 : Screen.dp(120);
            image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
            return new RecyclerView.ViewHolder(image) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Photo.Image image = photos.get(position).getImageByWidth(Screen.dp(120));
            ((VKImageView) holder.itemView).load(image != null ? image.url : null);
        }

        @Override
        public int getItemCount() {
            return photos.size();
        }
    }
}
