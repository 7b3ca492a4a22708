/*
 * Sends a wall.post call carrying a post id and owner id, then reads the new post_id back out of
 * the response's "response" object.
 */
package sova.x.api.wall;

import org.json.JSONObject;

import sova.api.ApiRequest2;
import sova.app.utils.L;

public final class CreatePostRequest extends ApiRequest2 {

    public CreatePostRequest(int ownerId, int postId) {
        super("wall.post");
        param("post_id", postId).param("owner_id", ownerId);
    }

    @Override
    public final Object parse(JSONObject r) throws Exception {
        return parsePostId(r);
    }

    /**
     * Returns null instead of throwing when "response" or "post_id" is missing or not an int, so
     * callers must check for null; the error is only logged.
     */
    private static Integer parsePostId(JSONObject result) {
        try {
            return result.getJSONObject("response").getInt("post_id");
        }
        catch (Exception e) {
            L.d("vk", e);
        }
        return null;
    }
}
