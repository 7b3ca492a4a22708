package sova.x.data;

import android.support.annotation.Nullable;

import com.vk.dto.common.Image;
import com.vk.dto.common.ImageSize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A notice the server puts at the top of a screen (the sticker store, the gift catalog): a picture,
 * a title, a line of text and the link it opens. The user hides it by its id.
 */
public class UserNotification {
    public final int id;
    @Nullable public final String title;
    @Nullable public final String subtitle;
    @Nullable public final String link;
    /** The text of the notice's action button (it opens link). */
    @Nullable public final String buttonText;
    private final Image image;

    public UserNotification(JSONObject o) throws JSONException {
        id = o.optInt("id");
        title = o.optString("title", null);
        subtitle = o.optString("message", null);
        link = o.optString("link", null);
        buttonText = o.optString("button", null);
        image = new Image(o.optJSONArray("image"));
    }

    /** The picture size whose width is closest to width, or null when there is no picture. */
    @Nullable
    public ImageSize getImage(int width) {
        return image.findClosestByWidth(width);
    }
}
