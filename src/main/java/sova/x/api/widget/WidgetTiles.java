/*
 * Builds a tiles widget: Widget reads the shared header, then each object under data.tiles becomes
 * an Item, a WidgetLink whose picture comes from the "image" key. Item's getters expose the
 * inherited fields; getUrlExtra and getButtonUrlExtra return the "target" and "button_target"
 * values.
 */
package sova.x.api.widget;

import com.vk.dto.common.ImageSize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A tiles widget: a row of tiles ("data": {"tiles": [...]}), each a picture with a title, description and button. */
public final class WidgetTiles extends Widget {
    private final List<Item> items = new ArrayList<>();

    public WidgetTiles(JSONObject json) throws JSONException {
        super(json);
        // A missing "data" object throws JSONException; an absent "tiles" array leaves the list
        // empty.
        JSONArray tiles = json.getJSONObject("data").optJSONArray("tiles");
        for (int i = 0; tiles != null && i < tiles.length(); i++) {
            items.add(new Item(tiles.getJSONObject(i)));
        }
    }

    public List<Item> getItems() {
        return items;
    }

    public static final class Item extends WidgetLink {
        Item(JSONObject json) throws JSONException {
            super(json, "image");
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getUrl() {
            return url;
        }

        public String getUrlExtra() {
            return target;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getButtonUrl() {
            return buttonUrl;
        }

        public String getButtonUrlExtra() {
            return buttonTarget;
        }

        /**
         * Null when the tile has no image or its image array is empty.
         */
        public ImageSize getImageByWidth(int width) {
            return imageFor(width);
        }
    }
}
