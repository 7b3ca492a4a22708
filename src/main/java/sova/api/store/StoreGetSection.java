/*
 * Builds a store.getStockItems call for the sticker packs of one section and turns the answer's
 * "items" array into a Section. The id and title come from the caller, not from the answer.
 * Section.loadItems is also what StoreGetCatalog uses to fill its front-page sections.
 */
package sova.api.store;

import com.vk.core.utils.InappUtils;
import com.vk.dto.stickers.StickerStockItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import sova.api.ApiConfig;
import sova.api.ApiRequest2;

/**
 * All the packs of one store section (a tab of the sticker store), in StockItemsRequest's form.
 */
public final class StoreGetSection extends ApiRequest2<StoreGetSection.Section> {
    /**
     * Held until parseResponse, which hands them to the new Section because the answer carries
     * only the packs.
     */
    private final String section;
    private final String title;

    public StoreGetSection(String section, String title, boolean link, String ref) {
        super("store.getStockItems");
        param("type", "stickers");
        param("merchant", "google");
        param("section", section);
        param("force_inapp", 0);
        param("no_inapp", !ApiConfig.environment.isInAppBillingSupported() ? 1 : 0);
        param("need_images", "0");
        param("ref", ref);
        this.section = section;
        this.title = title;
    }

    @Override
    public Object parseResponse(JSONObject resp) throws Exception {
        Section result = new Section(section, title);
        result.loadItems(resp.getJSONObject("response").getJSONArray("items"));
        return result;
    }

    /** A store section: its id (also its name), its title and its packs. */
    public static class Section extends StoreGetCatalog.CatalogSection {
        public Section(String id, String title) {
            this.id = id;
            this.name = id;
            this.title = title;
        }

        final void loadItems(JSONArray array) throws JSONException {
            // Replaces the list rather than appending to it, so a Section loaded twice holds only
            // the later packs.
            items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); ++i) {
                // Each pack's index in the array is passed to parse as its second argument.
                items.add(StickerStockItem.parse(array.getJSONObject(i), i));
            }
            InappUtils.submitInappItems(items);
        }
    }
}
