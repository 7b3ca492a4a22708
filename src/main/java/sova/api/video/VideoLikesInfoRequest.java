/*
 * Gets a video's like count and its liked state in one round trip by sending a script to the
 * execute method, then parses the result into LikesInfo. If anything goes wrong while parsing, the
 * result is null.
 */
package sova.api.video;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import sova.x.UserProfile;
import sova.api.ApiRequest2;
import sova.app.utils.L;

/**
 * Запрос информации о лайках видео.
 */
public final class VideoLikesInfoRequest extends ApiRequest2 {

    /**
     * When built by this request, profiles is always an empty list and index is always -1.
     */
    public static final class LikesInfo {
        public ArrayList<UserProfile> profiles;
        public int likes;
        public boolean liked;
        public int index;
    }

    public VideoLikesInfoRequest(int ownerId, int itemId){
        super("execute");
        // %1$d and %2$d let itemId and ownerId be used in both calls; Locale.US keeps the digits
        // ASCII. likes.getList is asked for one item only, since just its count is read.
        param("code", String.format(Locale.US,
                "return {l:API.likes.getList({type:\"video\",item_id:%1$d,owner_id:%2$d,count:1})" +
                ".count,il:API.likes.isLiked({type:\"video\",item_id:%1$d,owner_id:%2$d})};", itemId, ownerId));
    }

    private static LikesInfo parseLikesInfo(JSONObject resp) {
        try {
            ArrayList<UserProfile> likes = new ArrayList<>();

            LikesInfo info = new LikesInfo();
            info.profiles = likes;
            info.likes = resp.getJSONObject("response").getInt("l");
            // il must be an object with an integer liked field, and only the value 1 counts as
            // liked.
            info.liked = resp.getJSONObject("response").getJSONObject("il").getInt("liked") == 1;
            info.index = -1;
            return info;
        } catch (Exception e) {
            L.d("vk", e);
            return null;
        }
    }

    @Override
    public final Object parseResponse(JSONObject response) throws Exception {
        return parseLikesInfo(response);
    }

}
