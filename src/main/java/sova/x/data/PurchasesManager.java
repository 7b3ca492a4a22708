package sova.x.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.app.Fragment;

import com.android.vending.billing.InAppBillingService;
import com.vk.stickers.StickerCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import sova.api.ApiRequest2;
import sova.api.ResultListener;
import sova.api.store.StorePurchaseMethod;
import sova.x.api.models.PaymentType;

/**
 * Buys store items for one screen. Items paid through the app store go through its billing
 * service; the others (balance, free) are bought with store.purchase. The listener hears
 * onPurchased or onPurchaseFailed with the item.
 */
public class PurchasesManager<T extends PurchaseUpdate.PurchaseItem> {

    public interface PurchaseListener {
        void onPurchased(Object item);

        void onPurchaseFailed(Object item);
    }

    public interface PurchaseCallback {
        void onLoaded(PurchaseUpdate.PurchaseItem item);
    }

    private static Context appContext;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    @Nullable private final Activity activity;
    @Nullable private final Fragment fragment;

    public PurchasesManager(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public PurchasesManager(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isBillingSupported() {
        return InAppBillingService.get().isBillingSupported();
    }

    public static boolean isBillingAvailable() {
        return isBillingSupported();
    }

    /** Whether the app store reports any product bought by this user. */
    public static boolean hasPurchases() {
        return !InAppBillingService.get().getOwnedProducts().isEmpty();
    }

    /**
     * Asks the app store for the prices of the items; each item it knows gets its price and is
     * handed to the callback on the main thread.
     */
    public static void requestPurchaseItems(final List<? extends PurchaseUpdate.PurchaseItem> items, final PurchaseCallback callback) {
        List<String> ids = new ArrayList<>();
        for (PurchaseUpdate.PurchaseItem item : items) {
            if (item.getMerchantProductId() != null) {
                ids.add(item.getMerchantProductId());
            }
        }
        final Map<String, String> prices = InAppBillingService.get().getPrices(ids);
        for (final PurchaseUpdate.PurchaseItem item : items) {
            final String price = prices.get(item.getMerchantProductId());
            if (price != null) {
                item.setPrice(price);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(item);
                    }
                });
            }
        }
    }

    public void purchase(final T item, @Nullable final PurchaseListener listener) {
        if (item.getPaymentType() == PaymentType.Inapp) {
            int result = InAppBillingService.get().purchase(item.getMerchantProductId());
            if (result == InAppBillingService.RESULT_OK) {
                buyWithStore(item, item.getMerchantProductId(), listener);
            } else if (listener != null) {
                listener.onPurchaseFailed(item);
            }
        } else {
            buyWithStore(item, null, listener);
        }
    }

    private void buyWithStore(final T item, @Nullable String merchantProductId, @Nullable final PurchaseListener listener) {
        new StorePurchaseMethod(Integer.parseInt(item.getId()), merchantProductId, null, null, "stickers")
                .setCallback(new ResultListener<Object>() {
                    @Override
                    public void onResult(Object result) {
                        // the bought pack joins the user's packs: the reload tells the sticker screens
                        StickerCache.getInstance().reload();
                        if (listener != null) listener.onPurchased(item);
                    }

                    @Override
                    public void onError(ApiRequest2.ApiError error) {
                        if (listener != null) listener.onPurchaseFailed(item);
                    }
                })
                .exec();
    }

    /** The billing service answers at once, so no purchase flow comes back through here. */
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    }
}
