/*
 * Maps the lowercase strings "balance", "inapp" and "subs" to the three enum constants.
 */
package sova.x.api.models;

import android.support.annotation.Nullable;

public enum PaymentType {
    Balance,
    Inapp,
    Subs;
    @Nullable
    public static PaymentType fromString(@Nullable String s) {
        // null or any other string, including a different case such as "Balance", returns null.
        if (s != null) {
            switch (s) {
                case "balance":
                    return Balance;
                case "inapp":
                    return Inapp;
                case "subs":
                    return Subs;
            }
        }
        return null;
    }
}
