package org.calnodor;

/**
 * Decodes the HTML character references of a text (HtmlDecoder hands it the texts that hold an '&'): the named
 * ones amp, lt, gt, quot, apos and nbsp, and the numeric ones (decimal and hex). An unknown or unfinished
 * reference stays as it is.
 */
final class EntityDecoder {
    private static final String[] NAMES = {"amp", "lt", "gt", "quot", "apos", "nbsp"};
    private static final char[] CHARS = {'&', '<', '>', '"', '\'', '\u00a0'};

    private EntityDecoder() {
    }

    static String decode(String input) {
        StringBuilder out = new StringBuilder(input.length());
        int i = 0;
        while (i < input.length()) {
            char c = input.charAt(i);
            int end = c == '&' ? input.indexOf(';', i) : -1;
            String decoded = end > i + 1 ? reference(input.substring(i + 1, end)) : null;
            if (decoded == null) {
                out.append(c);
                i++;
            } else {
                out.append(decoded);
                i = end + 1;
            }
        }
        return out.toString();
    }

    private static String reference(String name) {
        if (name.charAt(0) == '#') {
            try {
                boolean hex = name.length() > 1 && (name.charAt(1) == 'x' || name.charAt(1) == 'X');
                int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
                return Character.isValidCodePoint(code) ? new String(Character.toChars(code)) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) {
                return String.valueOf(CHARS[i]);
            }
        }
        return null;
    }
}
