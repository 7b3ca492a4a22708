// Stand-in for the app store's in-app billing service (the store app on a device), which no
// registry here serves. It answers unpaid: no product is owned and every purchase ends without
// payment. Prices and owned products exist only where a test's own call sets them.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private static final InAppBillingService instance = new InAppBillingService();

    private final Map<String, String> prices = new HashMap<>();
    private final Set<String> owned = new HashSet<>();

    public static InAppBillingService get() {
        return instance;
    }

    public boolean isBillingSupported() {
        return true;
    }

    /** The store prices of the given products that the store knows. */
    public synchronized Map<String, String> getPrices(Collection<String> productIds) {
        Map<String, String> result = new HashMap<>();
        for (String id : productIds) {
            if (prices.containsKey(id)) {
                result.put(id, prices.get(id));
            }
        }
        return result;
    }

    public synchronized List<String> getOwnedProducts() {
        return new ArrayList<>(owned);
    }

    /** RESULT_OK only for a product already owned; otherwise the buyer did not pay. */
    public synchronized int purchase(String productId) {
        return owned.contains(productId) ? RESULT_OK : RESULT_USER_CANCELED;
    }

    /** For tests only. */
    public synchronized void setPriceForTest(String productId, String price) {
        prices.put(productId, price);
    }

    /** For tests only. */
    public synchronized void setOwnedForTest(String productId) {
        owned.add(productId);
    }
}
