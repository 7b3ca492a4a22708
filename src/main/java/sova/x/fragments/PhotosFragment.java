/*
 * Shows the signed-in user's photos as a grid. createRequest supplies the request for the photo
 * list, createHolder makes one image cell per photo and bindHolder loads its thumbnail; a tap
 * hands items and the cell's position to PhotoViewer.
 */
package sova.x.fragments;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.vk.core.util.Screen;
import com.vk.dto.photo.Photo;
import com.vk.imageloader.view.VKImageView;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.PhotoViewer;
import sova.x.R;
import sova.x.auth.AuthSession;
import sova.x.data.VKList;

/**
 * The menu's photos screen: the signed-in user's photos (photos.getAll), newest first, in a grid
 * of three columns; a tap opens them in the photo viewer.
 */
public class PhotosFragment extends RequestListFragment<Photo, RecyclerView.ViewHolder> {

    @Override
    protected int getTitleId() {
        return R.string.photos;
    }

    @Override
    protected RecyclerView.LayoutManager createLayoutManager(Context context) {
        return new GridLayoutManager(context, 3);
    }

    @Override
    protected ApiRequest2<VKList<Photo>> createRequest() {
        // One call asks for up to 200 photos; photo_sizes=1 asks for the image sizes that
        // bindHolder picks from.
        return new ApiRequest2<VKList<Photo>>("photos.getAll") {
            @Override
            public Object parse(JSONObject json) throws Exception {
                return new VKList<>(json.getJSONObject("response"), Photo.PARSER);
            }
        }.param("owner_id", AuthSession.getCurrent().getUid()).param("count", 200).param("photo_sizes", 1);
    }

    @Override
    protected RecyclerView.ViewHolder createHolder(ViewGroup parent) {
        VKImageView image = new VKImageView(parent.getContext());
        // Cell height is a third of the grid's width, e.g. 1080px wide gives 360px; before layout
        // the width is 0, so 120dp is used instead.
        int side = parent.getWidth() > 0 ? parent.getWidth() / 3 : Screen.dp(120);
        image.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, side));
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(image) {
        };
        // a tap opens the photos in the photo viewer at the tapped one (a swipe goes on to the next)
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each cell holds one photo, so the adapter position is also its index in items.
                new PhotoViewer(v.getContext(), items, holder.getAdapterPosition(), new PhotoViewer.PhotoViewerAdapter()).show();
            }
        });
        return holder;
    }

    @Override
    protected void bindHolder(RecyclerView.ViewHolder holder, Photo photo) {
        // The image is picked for a 120dp width; a photo with no such image loads null.
        Photo.Image image = photo.getImageByWidth(Screen.dp(120));
        ((VKImageView) holder.itemView).load(image != null ? image.url : null);
    }
}
