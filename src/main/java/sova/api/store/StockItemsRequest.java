/*
 * Fetches one section of sticker stock items and wraps them in a StockItemsResponse. The request
 * keeps the caller's section and title so parseResponse can attach them, because only the items
 * array is read from that reply. Each response constructor builds the item list and then passes
 * the whole list to InappUtils.
 */
package sova.api.store;

import com.vk.dto.stickers.StickerStockItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.vk.core.utils.InappUtils;
import sova.api.ApiConfig;
import sova.api.ApiRequest2;

public final class StockItemsRequest extends ApiRequest2 {
    @Override
    public final Object parseResponse(JSONObject resp) throws Exception {
        return new StockItemsResponse(resp.getJSONObject("response"), title, section);
    }

    private String section;
    private String title;
    public StockItemsRequest(String section, String title, boolean link, String ref) {
        super("store.getStockItems");
        param("type", "stickers");
        param("merchant", "google");
        param("section", section);
        param("force_inapp", 0);
        // no_inapp is 1 when the environment reports no in-app billing support, otherwise 0.
        param("no_inapp", !ApiConfig.environment.isInAppBillingSupported() ? 1 : 0);
        param("need_images", "0");
        param("ref", ref);
        this.section = section;
        this.title = title;
    }

    public static final class StockItemsResponse {
        public String title, name;
        public List<StickerStockItem> items;

        public StockItemsResponse(JSONObject resp, String title, String section) throws JSONException {
            this.name = section;
            this.title = title;
            loadItems(resp.getJSONArray("items"));
        }

        /**
         * Reads title and name from the JSON itself, with items nested under a stickers object; an
         * absent title or name becomes an empty string through optString.
         */
        public StockItemsResponse(JSONObject resp) throws JSONException {
            this.title = resp.optString("title");
            this.name = resp.optString("name");
            loadItems(resp.getJSONObject("stickers").getJSONArray("items"));
        }

        private void loadItems(JSONArray array) throws JSONException {
            // The list is created anew with room for every entry, so calling this again replaces
            // the earlier items.
            items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); ++i) {
                JSONObject o = array.getJSONObject(i);
                StickerStockItem item = StickerStockItem.parse(o, 0);
                items.add(item);
            }

            // Runs only after every entry has parsed, so a bad entry throws before anything is
            // submitted.
            InappUtils.submitInappItems(items);
        }
    }
}
