/*
 * Converts dp to whole pixels with the resources' display metrics; the cast truncates any
 * fractional part.
 */
package com.vk.lists;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.util.TypedValue;

final class DensityUtils {

    public static int dpToPx(@NonNull Resources resources, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
    }
}
