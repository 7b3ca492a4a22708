package sova.x.data;

import android.support.annotation.Nullable;

import org.json.JSONObject;

import sova.x.api.models.PaymentType;

/**
 * A subscription on sale in the store (the music subscription): a stock item whose product has the type
 * "subscriptions". It is bought like a sticker pack, through PurchasesManager.
 */
public final class Subscription implements PurchaseUpdate.PurchaseItem {

    public final int id;
    public final String title;
    @Nullable public final String merchantProductId;
    @Nullable public final PaymentType paymentType;
    /** Whether the store sells it to this user (its region). */
    public final boolean available;
    public String price;

    public Subscription(JSONObject o) {
        JSONObject product = o.optJSONObject("product");
        id = product != null ? product.optInt("id") : 0;
        title = product != null ? product.optString("title", null) : null;
        merchantProductId = o.optString("merchant_product_id", null);
        paymentType = PaymentType.fromString(o.optString("payment_type", null));
        available = o.optInt("can_purchase", 1) == 1;
        price = o.optString("price_str", null);
    }

    /** The item to ask the app store's price for and to buy. */
    public PurchaseUpdate.PurchaseItem toStoreItem() {
        return this;
    }

    @Override
    public String getId() {
        return String.valueOf(id);
    }

    @Nullable
    @Override
    public String getMerchantProductId() {
        return merchantProductId;
    }

    @Override
    public boolean isValid() {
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
}
