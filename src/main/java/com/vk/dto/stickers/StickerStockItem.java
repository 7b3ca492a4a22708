/*
 * Builds a store sticker pack from JSON. The product fields (id, title, stickers, purchased,
 * active, promoted) come from a nested "product" object when there is one, and the offer fields
 * (price, payment type, icons, description, author, previews) come from the outer object. The
 * store and purchase code read the pack through getters, several of them those of
 * PurchaseUpdate.PurchaseItem. After parsing, purchased, active, price, added, errorMessage and
 * referrer can still change, and serializeTo with the CREATOR carries every field, including that
 * changing state, in one fixed order. Equality and hashing use the id alone.
 */
package com.vk.dto.stickers;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.vk.core.serialize.Serializer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sova.x.api.models.PaymentType;
import sova.x.data.PurchaseUpdate;

/**
 * A sticker pack of the store: the product (id, title, stickers, purchased/active state) with its
 * offer (price, payment type, whether it can be bought) and the state the screens keep on it
 * (added after a purchase, error of the last purchase, where it was opened from).
 */
public final class StickerStockItem extends Serializer.StreamParcelableAdapter implements PurchaseUpdate.PurchaseItem {

    public final int id;
    @Nullable public final String title;
    @Nullable public final String description;
    @Nullable public final String author;
    /** Pack icons of width 35, 70 and 140. */
    @Nullable public final String photo35;
    @Nullable public final String photo70;
    @Nullable public final String photo140;
    @Nullable public final String background;
    /** Prefix of sticker images: baseUrl + stickerId + "/" + size + ".png". */
    @Nullable public final String baseUrl;
    @NonNull public final List<StickerItem> stickers;
    @NonNull public final String[] previews;
    public boolean purchased;
    public boolean active;
    public final boolean promoted;
    public final boolean free;
    public final boolean canPurchase;
    @Nullable public final String purchaseBlockedMessage;
    @Nullable public final PaymentType paymentType;
    @Nullable public String price;
    @Nullable public final String merchantProductId;
    /** The order this pack came in, 0 for the first. */
    public final int position;

    public boolean added;
    @Nullable public String errorMessage;
    @Nullable private String referrer;

    /**
     * Private, so packs come only from parse or the CREATOR, and both always pass non-null
     * stickers and previews.
     */
    private StickerStockItem(int id, String title, String description, String author, String photo35, String photo70,
                             String photo140, String background, String baseUrl, List<StickerItem> stickers,
                             String[] previews, boolean purchased, boolean active, boolean promoted, boolean free,
                             boolean canPurchase, String purchaseBlockedMessage, PaymentType paymentType, String price,
                             String merchantProductId, int position) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.author = author;
        this.photo35 = photo35;
        this.photo70 = photo70;
        this.photo140 = photo140;
        this.background = background;
        this.baseUrl = baseUrl;
        this.stickers = stickers;
        this.previews = previews;
        this.purchased = purchased;
        // a pack of the user's counts as added from the start
        this.added = purchased;
        this.active = active;
        this.promoted = promoted;
        this.free = free;
        this.canPurchase = canPurchase;
        this.purchaseBlockedMessage = purchaseBlockedMessage;
        this.paymentType = paymentType;
        this.price = price;
        this.merchantProductId = merchantProductId;
        this.position = position;
    }

    /**
     * Reads one item of store.getStockItems (the offer with its "product"), or a bare product.
     */
    @NonNull
    public static StickerStockItem parse(@NonNull JSONObject o, int position) throws JSONException {
        // For a bare product, product and o are the same object, so every field below is read from
        // it.
        JSONObject product = o.optJSONObject("product");
        if (product == null) {
            product = o;
        }
        List<StickerItem> stickers = new ArrayList<>();
        String baseUrl = null;
        // Without a "stickers" object, baseUrl stays null and the list stays empty, so hasFullInfo
        // is false and getStickerUrl returns null.
        JSONObject st = product.optJSONObject("stickers");
        if (st != null) {
            baseUrl = st.optString("base_url", null);
            JSONArray items = st.optJSONArray("items");
            if (items != null) {
                for (int i = 0; i < items.length(); i++) {
                    // getJSONObject throws JSONException for an item that is not an object, and
                    // parse passes it on to its caller.
                    stickers.add(StickerItem.fromJson(items.getJSONObject(i)));
                }
            }
        }
        List<String> previews = new ArrayList<>();
        // Each preview entry may be an object with "url" or a plain string; an object without
        // "url" adds nothing.
        JSONArray pr = o.optJSONArray("previews");
        if (pr != null) {
            for (int i = 0; i < pr.length(); i++) {
                JSONObject p = pr.optJSONObject(i);
                String url = p != null ? p.optString("url", null) : pr.optString(i, null);
                if (url != null) previews.add(url);
            }
        }
        // Tops previews up from the stickers, in list order, until there are as many previews as
        // stickers. With 2 server previews and 5 stickers, each of the first three stickers adds
        // its animation address, else baseUrl + id + "/256.png", and the loop stops at the fourth.
        // A sticker with neither adds nothing, and an item with previews but no stickers keeps its
        // server previews unchanged.
        for (StickerItem s : stickers) {
            if (previews.size() >= stickers.size()) break;
            if (s.getAnimationUrl() != null && s.getAnimationUrl().length() > 0) {
                previews.add(s.getAnimationUrl());
            } else if (baseUrl != null) {
                previews.add(baseUrl + s.getStickerId() + "/256.png");
            }
        }
        // With no payment type, a missing or zero "price" makes the pack free below, even when
        // "free" is not 1.
        PaymentType paymentType = PaymentType.fromString(o.optString("payment_type", null));
        String priceStr = o.optString("price_str", null);
        // id, title, purchased and active come from the product; promoted is also set by the
        // offer's "new", and can_purchase defaults to 1 when absent.
        return new StickerStockItem(
                product.optInt("id"),
                product.optString("title", null),
                o.optString("description", null),
                o.optString("author", null),
                o.optString("photo_35", null),
                o.optString("photo_70", null),
                o.optString("photo_140", null),
                o.optString("background", null),
                baseUrl,
                stickers,
                previews.toArray(new String[0]),
                product.optInt("purchased") == 1,
                product.optInt("active") == 1,
                product.optInt("promoted") == 1 || o.optInt("new") == 1,
                o.optInt("free") == 1 || (paymentType == null && o.optInt("price") == 0),
                o.optInt("can_purchase", 1) == 1,
                o.optString("purchase_blocked_message", null),
                paymentType,
                priceStr,
                o.optString("merchant_product_id", null),
                position);
    }

    public int id() {
        return id;
    }

    @Nullable
    public String title() {
        return title;
    }

    public boolean hasTitle() {
        return !TextUtils.isEmpty(title);
    }

    @NonNull
    public List<StickerItem> stickers() {
        return stickers;
    }

    /** Offered in the keyboard with a buy button: not owned yet and on sale. */
    public boolean isBuyable() {
        return !purchased && canPurchase;
    }

    @Override
    public String getId() {
        // The purchase interface takes a string id: id 42 gives "42".
        return String.valueOf(id);
    }

    @Nullable
    @Override
    public String getMerchantProductId() {
        return merchantProductId;
    }

    @Override
    public boolean isValid() {
        // A pack whose JSON had no "id" parses to 0 and is invalid.
        return id != 0;
    }

    @Nullable
    @Override
    public PaymentType getPaymentType() {
        return paymentType;
    }

    @Override
    public void setPrice(String price) {
        this.price = price;
    }

    @Nullable
    public String getPrice() {
        return price;
    }

    @Nullable
    public String getTitle() {
        return title;
    }

    @Nullable
    public String getSubtitle() {
        return author;
    }

    @Nullable
    public String getInfo() {
        return description;
    }

    /**
     * True when the product was promoted or the offer carried "new" = 1, since parse folds both
     * into promoted.
     */
    public boolean isNew() {
        return promoted;
    }

    public boolean isFree() {
        return free;
    }

    public boolean isPurchased() {
        return purchased;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isAdded() {
        return added;
    }

    /**
     * An owned pack stays available even when can_purchase was 0.
     */
    public boolean isAvailable() {
        return canPurchase || purchased;
    }

    public boolean isPurchaseBlocked() {
        // An owned pack is never blocked, whatever message came, and a null or empty message means
        // not blocked.
        return !purchased && !TextUtils.isEmpty(purchaseBlockedMessage);
    }

    @Nullable
    public String getPurchaseBlockedMessage() {
        return purchaseBlockedMessage;
    }

    public boolean hasError() {
        // Only null means no error; an empty message still counts as one.
        return errorMessage != null;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    /** Whether this came with what the details screen shows (the stickers), not just the offer. */
    public boolean hasFullInfo() {
        return !stickers.isEmpty();
    }

    @Nullable
    public String getReferrer() {
        return referrer;
    }

    public void setReferrer(@Nullable String referrer) {
        this.referrer = referrer;
    }

    /** The icon closest above size among 35, 70 and 140. */
    @Nullable
    public String getIconUrl(int size) {
        // With size 50, photo35 is skipped and photo70 is returned if set; otherwise photo140,
        // then photo70, then photo35 is tried, so the result can be smaller than asked. Sizes
        // above 140 get photo140 when set, and three null icons give null.
        if (size <= 35 && photo35 != null) return photo35;
        if (size <= 70 && photo70 != null) return photo70;
        return photo140 != null ? photo140 : (photo70 != null ? photo70 : photo35);
    }

    @Nullable
    public String getImageUrl() {
        // Asks for 140, so it returns photo140, else the largest icon that is set.
        return getIconUrl(140);
    }

    @Nullable
    public String getBackgroundImage() {
        return background;
    }

    @NonNull
    public String[] getStickerImages() {
        return previews;
    }

    @Nullable
    public String getStickerUrl(int stickerId, int size) {
        // No separator is added between baseUrl and the id: sticker 7 at size 128 gives baseUrl +
        // "7/128.png".
        return baseUrl == null ? null : baseUrl + stickerId + "/" + size + ".png";
    }

    @Nullable
    public String getAnimationUrl(int stickerId) {
        // The first sticker with that id decides; an empty animation address comes back as null,
        // as does an id not in the pack.
        for (StickerItem s : stickers) {
            if (s.getStickerId() == stickerId) {
                return TextUtils.isEmpty(s.getAnimationUrl()) ? null : s.getAnimationUrl();
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // Two packs with the same id are equal even if their purchase or screen state differs;
        // hashCode returns the id to match.
        return o instanceof StickerStockItem && ((StickerStockItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public void serializeTo(Serializer s) {
        // The order must match the CREATOR read for read: constructor fields first, then added,
        // errorMessage and referrer, which the CREATOR sets after building the pack.
        s.writeInt(id);
        s.writeString(title);
        s.writeString(description);
        s.writeString(author);
        s.writeString(photo35);
        s.writeString(photo70);
        s.writeString(photo140);
        s.writeString(background);
        s.writeString(baseUrl);
        s.writeList(stickers);
        s.writeStringArray(previews);
        s.writeBoolean(purchased);
        s.writeBoolean(active);
        s.writeBoolean(promoted);
        s.writeBoolean(free);
        s.writeBoolean(canPurchase);
        s.writeString(purchaseBlockedMessage);
        // paymentType is stored as its ordinal, -1 for null, so reordering the PaymentType
        // constants changes what stored values read back as.
        s.writeInt(paymentType == null ? -1 : paymentType.ordinal());
        s.writeString(price);
        s.writeString(merchantProductId);
        s.writeInt(position);
        s.writeBoolean(added);
        s.writeString(errorMessage);
        s.writeString(referrer);
    }

    public static final Serializer.Creator<StickerStockItem> CREATOR = new Serializer.CreatorAdapter<StickerStockItem>() {
        @Override
        public StickerStockItem createFromSerializer(Serializer s) {
            int id = s.readInt();
            String title = s.readString();
            String description = s.readString();
            String author = s.readString();
            String p35 = s.readString();
            String p70 = s.readString();
            String p140 = s.readString();
            String background = s.readString();
            String baseUrl = s.readString();
            // readArrayList is given StickerItem.CREATOR to rebuild each sticker; a null list or
            // array is replaced by an empty one below.
            List<StickerItem> stickers = s.readArrayList(StickerItem.CREATOR);
            String[] previews = s.readStringArray();
            boolean purchased = s.readBoolean();
            boolean active = s.readBoolean();
            boolean promoted = s.readBoolean();
            boolean free = s.readBoolean();
            boolean canPurchase = s.readBoolean();
            String blocked = s.readString();
            int pt = s.readInt();
            String price = s.readString();
            String merchant = s.readString();
            int position = s.readInt();
            StickerStockItem item = new StickerStockItem(id, title, description, author, p35, p70, p140, background,
                    baseUrl, stickers == null ? new ArrayList<StickerItem>() : stickers,
                    previews == null ? new String[0] : previews, purchased, active, promoted, free, canPurchase,
                    blocked, pt < 0 ? null : PaymentType.values()[pt], price, merchant, position);
            // The constructor has just set added from purchased; this replaces it with the stored
            // value, which the screens may have changed.
            item.added = s.readBoolean();
            item.errorMessage = s.readString();
            item.referrer = s.readString();
            return item;
        }

        @Override
        public StickerStockItem[] newArray(int size) {
            return new StickerStockItem[size];
        }
    };
}
