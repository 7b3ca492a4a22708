/*
 * Parses a table widget into a head row of column settings, a list of body rows that each hold
 * their cells, and the fixed-first-column flag. Widget's constructor reads the shared header
 * first; an absent "head" or "rows" array leaves its list empty. isHeadRowVisible and hasImages
 * scan the parsed lists again on every call instead of caching a result.
 */
package sova.x.api.widget;

import com.vk.dto.common.Image;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A table widget ("data": {"head": [{"text", "align", "weight"}], "rows": [[{"text", "url", "icon"}]],
 * "first_column_fixed"}): the head row is shown when one of its cells has a text.
 */
public final class WidgetTable extends Widget {
    private final List<HeadRowItem> headRow = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();
    private final boolean firstColumnFixed;

    public WidgetTable(JSONObject json) throws JSONException {
        super(json);
        JSONObject data = json.getJSONObject("data");
        // Head entries must be objects and body rows must be arrays of objects. Anything else
        // makes getJSONObject or getJSONArray throw JSONException, which aborts the table.
        JSONArray head = data.optJSONArray("head");
        for (int i = 0; head != null && i < head.length(); i++) {
            headRow.add(new HeadRowItem(head.getJSONObject(i)));
        }
        JSONArray body = data.optJSONArray("rows");
        for (int i = 0; body != null && i < body.length(); i++) {
            rows.add(new Row(body.getJSONArray(i)));
        }
        // optBoolean gives false when the key is absent.
        firstColumnFixed = data.optBoolean("first_column_fixed");
    }

    public List<HeadRowItem> getHeadRow() {
        return headRow;
    }

    public List<Row> getRows() {
        return rows;
    }

    public boolean isFirstColumnFixed() {
        return firstColumnFixed;
    }

    public boolean isHeadRowVisible() {
        for (HeadRowItem item : headRow) {
            // text is never null, because HeadRowItem reads it with optString's "" default. A head
            // of only empty texts, or no head at all, counts as hidden.
            if (item.text.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /** Whether a cell has a picture (the first column then keeps room for one in every row). */
    public boolean hasImages() {
        // Stops at the first cell with a non-empty image; a table without rows gives false.
        for (Row row : rows) {
            for (RowItem item : row.items) {
                if (item.hasImage()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final class HeadRowItem {
        private final String text;
        private final String align;
        private final float weight;

        HeadRowItem(JSONObject json) {
            text = json.optString("text");
            // An absent "align" defaults to "left", and an absent "weight" defaults to 0, narrowed
            // from double to float.
            align = json.optString("align", "left");
            weight = (float) json.optDouble("weight", 0);
        }

        public String getText() {
            return text;
        }

        /** "left", "center" or "right". */
        public String getAlign() {
            return align;
        }

        /** The column's share of the width; 0: as wide as its cells. */
        public float getWeight() {
            return weight;
        }
    }

    public static final class Row {
        private final List<RowItem> items = new ArrayList<>();

        Row(JSONArray cells) throws JSONException {
            // Cells keep their JSON order, and rows may have different lengths because nothing
            // pads them.
            for (int i = 0; i < cells.length(); i++) {
                items.add(new RowItem(cells.getJSONObject(i)));
            }
        }

        public List<RowItem> getItems() {
            return items;
        }
    }

    public static final class RowItem {
        private final String text;
        private final String url;
        private final Image image;

        RowItem(JSONObject json) throws JSONException {
            text = json.optString("text");
            url = json.optString("url", null);
            JSONArray icon = json.optJSONArray("icon");
            // Only a present "icon" array makes an Image. hasImage also requires it to be
            // non-empty, while getImage can return null.
            image = icon == null ? null : new Image(icon);
        }

        public String getText() {
            return text;
        }

        public String getUrl() {
            return url;
        }

        public boolean hasImage() {
            return image != null && !image.isEmpty();
        }

        public Image getImage() {
            return image;
        }
    }
}
