package sova.x;

import android.net.Uri;
import android.text.TextUtils;

import com.vk.dto.photo.Photo;

import org.json.JSONException;
import org.json.JSONObject;

import sova.x.data.ResponseParser;

/**
 * A link as the API gives it ({url, title, photo}) in a chat's link history: its address, title, picture
 * and, for a link without a picture, the text shown in the picture's place (its site's initial).
 */
public class Link {

    public String url;
    public String title;
    public String imageUrl;
    public String thumbText;

    /** The width of the picture that a link row shows (96dp at most). */
    private static final int IMAGE_WIDTH = 200;

    public static final ResponseParser<Link> PARSER = new ResponseParser<Link>() {
        @Override
        public Link parse(JSONObject json) throws JSONException {
            Link link = new Link();
            link.url = json.optString("url");
            link.title = json.optString("title", null);
            JSONObject photo = json.optJSONObject("photo");
            if (photo != null) {
                Photo.Image image = new Photo(photo).getImageByWidth(IMAGE_WIDTH);
                link.imageUrl = image != null ? image.url : null;
            }
            String host = Uri.parse(link.url).getHost();
            if (host != null && host.startsWith("www.")) {
                host = host.substring(4);
            }
            link.thumbText = TextUtils.isEmpty(host) ? null : host.substring(0, 1).toUpperCase();
            return link;
        }
    };

    /** The title, or the address when the link has none. */
    public String getDisplayTitle() {
        return TextUtils.isEmpty(title) ? url : title;
    }
}
