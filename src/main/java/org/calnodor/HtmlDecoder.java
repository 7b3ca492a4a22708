package org.calnodor;

public final class HtmlDecoder {
    public static String decode(String input) {
        if (input == null) {
            return null;
        }
        // Entities start with '&', so such input returns unchanged.
        if (input.indexOf('&') < 0) {
            return input; // no & found, so no entity either
        }
        return EntityDecoder.decode(input);
    }
}
