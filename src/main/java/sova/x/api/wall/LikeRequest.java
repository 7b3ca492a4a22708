package sova.x.api.wall;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.x.data.Good;

/**
 * likes.add / likes.delete of an item: the user now likes it (add) or no longer does (delete); the answer is the
 * item's new like count.
 */
public class LikeRequest extends ApiRequest2<LikeRequest.Response> {

    public static final class Response {
        public int likes;
    }

    LikeRequest(boolean add, String type, int ownerId, int itemId) {
        super(add ? "likes.add" : "likes.delete");
        param("type", type).param("owner_id", ownerId).param("item_id", itemId);
    }

    /** The like the item's flag now asks for (liked 1: add). */
    public static LikeRequest create(Good good) {
        return new LikeRequest(good.liked != 0, "market", good.ownerId, good.id);
    }

    @Override
    public Response parseResponse(JSONObject o) throws Exception {
        Response response = new Response();
        response.likes = o.getJSONObject("response").getInt("likes");
        return response;
    }
}
