/*
 * Builds a cover-list widget: Widget's constructor reads the shared header, then each object in
 * data.rows becomes an Item. Item is a WidgetLink read with the "cover" image key, and its getters
 * only expose the inherited fields under link and button names.
 */
package sova.x.api.widget;

import com.vk.dto.common.ImageSize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A list of covers ("data": {"rows": [...]}): each a wide picture ("cover") with a title, description and button. */
public final class WidgetCoverList extends Widget {
    private final List<Item> items = new ArrayList<>();

    public WidgetCoverList(JSONObject json) throws JSONException {
        super(json);
        // getJSONObject throws JSONException when "data" is missing. A missing "rows" array only
        // leaves the list empty, because the loop checks rows for null on every pass.
        JSONArray rows = json.getJSONObject("data").optJSONArray("rows");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            items.add(new Item(rows.getJSONObject(i)));
        }
    }

    public List<Item> getItems() {
        return items;
    }

    public static final class Item extends WidgetLink {
        Item(JSONObject json) throws JSONException {
            super(json, "cover");
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getLink() {
            return url;
        }

        public String getLinkTarget() {
            return target;
        }

        public String getButtonText() {
            return buttonText;
        }

        public String getButtonLink() {
            return buttonUrl;
        }

        public String getButtonLinkTarget() {
            return buttonTarget;
        }

        /**
         * Null when the entry has no cover or its cover array is empty.
         */
        public ImageSize getImageForWidth(int width) {
            return imageFor(width);
        }
    }
}
