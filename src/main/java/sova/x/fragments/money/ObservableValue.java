package sova.x.fragments.money;

import android.app.Activity;
import android.app.Fragment;

import sova.x.data.PurchaseUpdate;
import sova.x.data.PurchasesManager;

/**
 * Holds the purchases manager of the screen's activity while the screen is attached, and buys items through it.
 */
final class ObservableValue<T extends PurchaseUpdate.PurchaseItem> {

    private PurchasesManager<T> purchases;

    void attach(Activity activity) {
        purchases = new PurchasesManager<>(activity);
    }

    void detach(Activity activity) {
        purchases = null;
    }

    /** Buys the item; the listener hears whether it was bought. Does nothing while detached. */
    void buy(Fragment fragment, T item, PurchasesManager.PurchaseListener listener) {
        if (purchases != null) {
            purchases.purchase(item, listener);
        }
    }
}
