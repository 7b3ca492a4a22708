/*
 * Filters a collection of purchase items down to non-null, valid in-app items keyed by id, and
 * passes them to the API environment in one call, skipping the call when nothing qualifies.
 */
package com.vk.core.utils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import sova.api.ApiConfig;
import sova.x.api.models.PaymentType;
import sova.x.data.PurchaseUpdate;

public final class InappUtils {

    @SuppressWarnings("unchecked")
    public static <T extends PurchaseUpdate.PurchaseItem> void submitInappItems(Collection<T> items) {
        final Map<String, PurchaseUpdate.PurchaseItem> inappItems = new HashMap<>();
        for (T item : items) {
            if (item != null && item.isValid() && item.getPaymentType() == PaymentType.Inapp) {
                // Items sharing an id overwrite each other, so the last one wins.
                inappItems.put(item.getId(), item);
            }
        }

        if (!inappItems.isEmpty())
            ApiConfig.environment.submitInappItems(inappItems);
    }
}
