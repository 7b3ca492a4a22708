/*
 * Supplies PhotoListFragment's paging with the photos of one album. Each loadPage call sends an
 * AlbumPhotosRequest for the requested offset and count and hands the returned page to
 * onDataLoaded.
 */
package sova.x.fragments.photos;

import android.app.Activity;

import com.vk.dto.photo.Photo;

import sova.api.ApiCallback2;
import sova.x.api.photos.AlbumPhotosRequest;
import sova.x.data.VKList;

/**
 * The photos of one album (the "owner_id" and "album_id" arguments), paged by offset, under the album's title.
 */
public class AlbumPhotoListFragment extends PhotoListFragment {

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The title comes from the "title" argument, which PhotoListBuilder copies from the album.
        setTitle(getArguments().getString("title"));
    }

    @Override
    protected void loadPage(int offset, int count) {
        // The running request is kept in currentRequest, a field of the base class. Only success
        // is overridden, so only a returned page is passed on.
        currentRequest = new AlbumPhotosRequest(getArguments().getInt("owner_id"), getArguments().getInt("album_id"), offset, count)
                .setCallback(new ApiCallback2<VKList<Photo>>() {
                    @Override
                    public void onSuccess(VKList<Photo> photos) {
                        onDataLoaded(photos);
                    }
                })
                .exec();
    }
}
