package sova.x.data;

import android.app.Activity;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.NewsEntry;
import sova.x.callbacks.SelectAction;

/**
 * Likes or unlikes an entry from a list screen (FileSizeUtils.like does the request and updates the
 * entry); done is told once it succeeded. ref is the screen's stats name.
 */
public final class Likes {

    private Likes() {
    }

    public static void setLiked(NewsEntry entry, boolean liked, Activity activity, String ref, final SelectAction done) {
        FileSizeUtils.like(entry, liked, activity, new ResultListener<Integer>() {
            @Override
            public void onResult(Integer likes) {
                if (done != null) done.onDone();
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
            }
        });
    }
}
