// Stand-in for the app store's in-app billing service (the store app on a device), which no
// registry here serves. It answers unpaid: it knows no prices, no product is owned and every
// purchase ends without payment.
package com.android.vending.billing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private static final InAppBillingService instance = new InAppBillingService();

    public static InAppBillingService get() {
        return instance;
    }

    public boolean isBillingSupported() {
        return true;
    }

    /** The store prices of the given products that the store knows: none. */
    public Map<String, String> getPrices(Collection<String> productIds) {
        return new HashMap<>();
    }

    public List<String> getOwnedProducts() {
        return new ArrayList<>();
    }

    /** The buyer did not pay. */
    public int purchase(String productId) {
        return RESULT_USER_CANCELED;
    }
}
