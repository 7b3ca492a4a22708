package sova.x.api.widget;

import com.vk.dto.common.Image;
import com.vk.dto.common.ImageSize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of a list-like widget: a title and description with a link ("url", "target"), a button with its own
 * link ("button", "button_url", "button_target") and a picture (an image array under the given key).
 */
class WidgetLink {
    final String title;
    final String description;
    final String url;
    final String target;
    final String buttonText;
    final String buttonUrl;
    final String buttonTarget;
    final Image image;

    WidgetLink(JSONObject json, String imageKey) throws JSONException {
        title = json.optString("title");
        description = json.optString("descr");
        url = json.optString("url", null);
        target = json.optString("target", null);
        buttonText = json.optString("button", null);
        buttonUrl = json.optString("button_url", null);
        buttonTarget = json.optString("button_target", null);
        JSONArray images = json.optJSONArray(imageKey);
        image = images == null ? null : new Image(images);
    }

    /** The picture's size closest to the width, or null without a picture. */
    final ImageSize imageFor(int width) {
        return image == null || image.isEmpty() ? null : image.findClosestByWidth(width);
    }
}
