package sova.x.data;

import android.support.annotation.Nullable;

import sova.x.api.models.PaymentType;

/**
 * What the store and the billing side exchange about purchasable items.
 */
public final class PurchaseUpdate {

    private PurchaseUpdate() {
    }

    /**
     * An item that can be bought: a sticker pack or a subscription. getId() is the key under which
     * items are submitted and updated; getMerchantProductId() names it to the app store.
     */
    public interface PurchaseItem {
        String getId();

        @Nullable
        String getMerchantProductId();

        boolean isValid();

        @Nullable
        PaymentType getPaymentType();

        /** The store's price text, once the app store answered. */
        void setPrice(String price);
    }
}
