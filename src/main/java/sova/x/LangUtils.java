package sova.x;

import java.util.Locale;

/**
 * The language of the app's texts.
 */
public final class LangUtils {

    private LangUtils() {
    }

    /** The device's language code ("en", "ru", ...), as the API requests send it. */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
