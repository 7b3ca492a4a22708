/*
 * Formats an integer with a space every three digits and no fraction, so 1234567 becomes "1 234
 * 567". A fresh formatter is built on each call from the default locale's symbols.
 */
package sova.x.live.base;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public final class NumberFormatter {

    public static final String format(int number) {
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');

        DecimalFormat formatter = new DecimalFormat();
        formatter.setDecimalFormatSymbols(symbols);
        formatter.setGroupingSize(3);
        formatter.setMaximumFractionDigits(0);
        return formatter.format(number);
    }
}
