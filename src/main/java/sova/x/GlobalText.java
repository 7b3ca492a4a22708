package sova.x;

import android.text.SpannableStringBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the API's text markup into display text: a mention "[id1|Name]" or "[club1|Name]" shows
 * as Name, a link to its target.
 */
public class GlobalText {

    /** formatLinks flag: make the mentions links (without it they show as plain names). */
    public static final int LINK_MENTIONS = 2;

    private static final Pattern MENTION = Pattern.compile("\\[([a-zA-Z0-9_.]+)\\|([^\\]]+)\\]");

    public static CharSequence formatLinks(String text, int flags) {
        SpannableStringBuilder out = new SpannableStringBuilder();
        if (text == null) return out;
        Matcher m = MENTION.matcher(text);
        int last = 0;
        while (m.find()) {
            out.append(text, last, m.start());
            int start = out.length();
            out.append(m.group(2));
            if ((flags & LINK_MENTIONS) != 0) {
                out.setSpan(new LinkSpan(m.group(1)), start, out.length(), 0);
            }
            last = m.end();
        }
        out.append(text, last, text.length());
        return out;
    }

    public static CharSequence format(String text) {
        return formatLinks(text, LINK_MENTIONS);
    }

    /**
     * A text as the API sends it, made plain: its HTML escapes decoded and its line breaks as
     * newlines (before format, which reads the mentions).
     */
    public static String prepare(String text) {
        if (text == null) return null;
        return text.replace("<br>", "\n").replace("&quot;", "\"").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&");
    }
}
