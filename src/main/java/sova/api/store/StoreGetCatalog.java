package sova.api.store;

import android.support.annotation.Nullable;

import com.vk.dto.stickers.StickerStockItem;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.api.ApiConfig;
import sova.api.ApiRequest2;
import sova.x.data.UserNotification;

/**
 * The sticker store's front page: its sections (the tabs; only "new" comes with all its packs, the
 * others are fetched in full with StoreGetSection), the banners over them and the user's notices.
 * A giftUserId other than 0 asks for the store as seen when giving that user a gift.
 */
public final class StoreGetCatalog extends ApiRequest2<StoreGetCatalog.Result> {

    public StoreGetCatalog(int giftUserId, String ref) {
        super("store.getCatalog");
        param("type", "stickers");
        param("merchant", "google");
        param("no_inapp", !ApiConfig.environment.isInAppBillingSupported() ? 1 : 0);
        if (giftUserId != 0) {
            param("user_id", giftUserId);
        }
        param("ref", ref);
    }

    @Override
    public Object parseResponse(JSONObject resp) throws Exception {
        return new Result(resp.getJSONObject("response"));
    }

    public static final class Result {
        public final List<StoreGetSection.Section> sections = new ArrayList<>();
        public final List<Banner> banners = new ArrayList<>();
        public final List<UserNotification> notifications = new ArrayList<>();
        /** Shared by every section; the store sets the gift recipients on it. */
        public final GiftInfo giftInfo = new GiftInfo();

        Result(JSONObject o) throws Exception {
            JSONArray s = o.optJSONArray("sections");
            for (int i = 0; s != null && i < s.length(); i++) {
                JSONObject so = s.getJSONObject(i);
                StoreGetSection.Section section = new StoreGetSection.Section(so.getString("id"), so.optString("title"));
                section.loadItems(so.has("items") ? so.getJSONArray("items") : new JSONArray());
                section.giftInfo = giftInfo;
                sections.add(section);
            }
            JSONArray b = o.optJSONArray("banners");
            for (int i = 0; b != null && i < b.length(); i++) {
                banners.add(new Banner(b.getJSONObject(i)));
            }
            JSONArray n = o.optJSONArray("notifications");
            for (int i = 0; n != null && i < n.length(); i++) {
                notifications.add(new UserNotification(n.getJSONObject(i)));
            }
        }
    }

    /** One tab of the store. */
    public static class CatalogSection {
        public String id;
        /** The section's name as the tabs match it: the id. */
        public String name;
        public String title;
        public List<StickerStockItem> items = new ArrayList<>();
        @Nullable
        public GiftInfo giftInfo;

        /** A pack can be given as a gift when it is sold (not free) and on sale. */
        public boolean canGift(StickerStockItem item) {
            return giftInfo != null && !item.isFree() && item.canPurchase;
        }
    }

    /** Who the packs would be given to: the users the store was opened for (null: chosen later). */
    public static final class GiftInfo {
        @Nullable
        public ArrayList<Integer> userIds;
    }

    /** A banner over the tabs: opens a pack or a tab. */
    public static final class Banner {
        public enum Type {
            StockItem, Section
        }

        public final Type type;
        /** The tab's id (type Section). */
        @Nullable public final String section;
        /** The pack (type StockItem). */
        @Nullable public final StickerStockItem stockItem;
        public final String image, image2x, debugImage, debugImage2x;

        Banner(JSONObject o) throws Exception {
            JSONObject item = o.optJSONObject("stock_item");
            stockItem = item != null ? StickerStockItem.parse(item, 0) : null;
            section = o.optString("section", null);
            type = stockItem != null ? Type.StockItem : Type.Section;
            image = o.optString("image", null);
            image2x = o.optString("image_2x", image);
            debugImage = o.optString("debug_image", image);
            debugImage2x = o.optString("debug_image_2x", image2x);
        }
    }
}
