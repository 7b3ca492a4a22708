/*
 * Sends the "newsfeed.getPromotionLists" request and turns its reply into a list of PromotionItem
 * values, one per entry of response.items, in reply order. parse hands the JSON to
 * parsePromotionLists, which returns null rather than a partial list if any part of the reply is
 * missing or malformed.
 */
package sova.x.api.newsfeed;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sova.api.ApiRequest2;

public final class GetPromotionLists extends ApiRequest2<ArrayList<GetPromotionLists.PromotionItem>> {

    @Override
    public final Object parse(JSONObject json) throws Exception {
        return parsePromotionLists(json);
    }


    private static ArrayList<PromotionItem> parsePromotionLists(JSONObject jsonObj) throws Exception {
        try {
            ArrayList<PromotionItem> promotionItems = new ArrayList<>();

            JSONArray items = jsonObj.getJSONObject("response").getJSONArray("items");
            for(int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);

                // An item counts as hidden when either "hidden" or "is_hidden" is true. optBoolean
                // gives false for an absent key, so an item with neither flag is visible. A
                // missing "id" or "title" makes getString throw, and the whole result becomes
                // null.
                promotionItems.add(
                        new PromotionItem(item.getString("id"), item.getString("title"), item.optBoolean("hidden") || item.optBoolean("is_hidden"))

                );
            }

            return promotionItems;
        } catch (Exception e) {
            return null;
        }
    }

    public GetPromotionLists() {
        super("newsfeed.getPromotionLists");
    }

    public static final class PromotionItem {
        public String id;
        public String title;
        public boolean hidden;

        public PromotionItem(String i, String t, boolean h) {
            id = i;
            title = t;
            hidden = h;
        }
    }
}
