/*
 * Fills the inherited photo list with the photo attachments of one conversation, fetched page by
 * page with a cursor. Loading starts as soon as the fragment attaches, unless the inherited ready
 * flag is false; in that case only progress is shown. Each page asks for the photos of
 * adapter.peerId after nextFrom. Offset zero clears the cursor, and an empty cursor in a response
 * ends paging.
 */
package sova.x.fragments.messages;

import android.app.Activity;
import android.text.TextUtils;

import com.vk.dto.photo.Photo;

import sova.api.ApiCallback2;
import sova.x.api.messages.MessagesGetHistoryAttachments;
import sova.x.data.VKList;
import sova.x.fragments.photos.PhotoListFragment;

public class ChatPhotoAttachmentHistoryFragment extends PhotoListFragment {
    private String nextFrom = null;

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);

        if (!ready) {
            showProgress();
            return;
        }

        startLoading();
    }

    @Override
    protected final void loadPage(final int offset, final int count) {
        if (offset == 0) {
            nextFrom = null;
        }

        currentRequest = MessagesGetHistoryAttachments
                .create(Photo.class, Photo.PARSER, adapter.peerId, nextFrom, count)
                .setCallback(new ApiCallback2<VKList<Photo>>() {
                    @Override
                    public final void onSuccess(final VKList<Photo> photos) {
                        nextFrom = MessagesGetHistoryAttachments.getNextFrom(photos);
                        ChatPhotoAttachmentHistoryFragment.this.onDataLoaded(photos, !TextUtils.isEmpty(nextFrom));

                        if (adapter != null && data != null) {
                            // Runs after onDataLoaded has appended the new page, so the adapter's
                            // count matches all the photos loaded so far.
                            adapter.count = data.size();
                        }
                    }
                })
                .exec();
    }
}
