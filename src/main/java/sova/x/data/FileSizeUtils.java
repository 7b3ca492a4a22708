package sova.x.data;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.x.NewsEntry;

/**
 * Likes: likes.add / likes.delete of an entry (a post, or a video shown as one), which then shows the new state; the screens
 * that show the entry hear of it through the POST_UPDATED broadcast (owner_id, post_id, liked, likes).
 */
public final class FileSizeUtils {

    private FileSizeUtils() {
    }

    /** Likes (liked) or unlikes the entry; on success its flag and count change and callback gets the new count. */
    public static void like(final NewsEntry entry, final boolean liked, final Context context, final ResultListener<Integer> callback) {
        ApiRequest2<Integer> r = new ApiRequest2<Integer>(liked ? "likes.add" : "likes.delete") {
            @Override
            public Object parseResponse(JSONObject json) throws Exception {
                return json.getJSONObject("response").getInt("likes");
            }
        };
        r.param("type", entry.type == NewsEntry.TYPE_VIDEO ? "video" : "post");
        r.param("owner_id", entry.ownerId);
        r.param("item_id", entry.postId);
        r.param("track_code", entry.trackCode);
        r.setCallback(new ResultListener<Integer>() {
            @Override
            public void onResult(Integer likes) {
                entry.numLikes = likes;
                entry.setFlag(NewsEntry.FLAG_LIKED, liked);
                context.sendBroadcast(new Intent("com.vkontakte.android.POST_UPDATED").putExtra("owner_id", entry.ownerId)
                        .putExtra("post_id", entry.postId).putExtra("liked", liked).putExtra("likes", likes), "sova.x.permission.ACCESS_DATA");
                if (callback != null) callback.onResult(likes);
            }

            @Override
            public void onError(ApiRequest2.ApiError error) {
                if (callback != null) callback.onError(error);
            }
        }).exec();
    }
}
