package sova.x;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import com.vk.core.ui.Font;

/**
 * The app's small text markup: "/cAARRGGBB" starts text in that colour and "/m" text in the medium
 * font, each up to the next "/e"; "//" is a plain slash (escape makes any text safe to put inside).
 */
public class TextFormatter {

    public static String escape(String text) {
        return text == null ? "" : text.replace("/", "//");
    }

    public static CharSequence processString(String text) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        Object span = null;
        int spanStart = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c != '/' || i + 1 >= text.length()) {
                out.append(c);
                i++;
                continue;
            }
            char k = text.charAt(i + 1);
            if (k == 'c' && i + 10 <= text.length()) {
                span = new ForegroundColorSpan((int) Long.parseLong(text.substring(i + 2, i + 10), 16));
                spanStart = out.length();
                i += 10;
            } else if (k == 'm') {
                span = new Font.TypefaceSpan(Font.Medium);
                spanStart = out.length();
                i += 2;
            } else if (k == 'e') {
                if (span != null) {
                    out.setSpan(span, spanStart, out.length(), 0);
                    span = null;
                }
                i += 2;
            } else {
                // "//" and any other pair: the second character as it is
                out.append(k);
                i += 2;
            }
        }
        return out;
    }
}
