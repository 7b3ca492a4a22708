/*
 * Builds a list widget: Widget's constructor reads the shared header, then each object in
 * data.rows becomes an Item. Item adds address, time and text to the fields WidgetLink reads, and
 * takes its picture from the "icon" key. Its getters expose those fields unchanged.
 */
package sova.x.api.widget;

import com.vk.dto.common.ImageSize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A list widget: rows ("data": {"rows": [...]}) of a title with an icon, description, address, time, text and a button. */
public final class WidgetList extends Widget {
    private final List<Item> items = new ArrayList<>();

    public WidgetList(JSONObject json) throws JSONException {
        super(json);
        // A missing "data" object throws JSONException, and a missing "rows" array gives an empty
        // list. A row that is not an object makes getJSONObject throw, which fails the whole
        // widget.
        JSONArray rows = json.getJSONObject("data").optJSONArray("rows");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            items.add(new Item(rows.getJSONObject(i)));
        }
    }

    public List<Item> getItems() {
        return items;
    }

    public static final class Item extends WidgetLink {
        private final String address;
        private final String time;
        private final String text;

        Item(JSONObject json) throws JSONException {
            super(json, "icon");
            // Because of the null fallback, an absent address, time or text comes back as null,
            // unlike title and description, which WidgetLink reads as "".
            address = json.optString("address", null);
            time = json.optString("time", null);
            text = json.optString("text", null);
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getAddress() {
            return address;
        }

        public String getTime() {
            return time;
        }

        public String getText() {
            return text;
        }

        public String getUrl() {
            return url;
        }

        public String getUrlTarget() {
            return target;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getButtonUrl() {
            return buttonUrl;
        }

        public String getButtonUrlTarget() {
            return buttonTarget;
        }

        /**
         * Null when the row has no icon or its icon array is empty.
         */
        public ImageSize getIcon(int width) {
            return imageFor(width);
        }
    }
}
